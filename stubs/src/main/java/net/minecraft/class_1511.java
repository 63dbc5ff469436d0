package net.minecraft;

/** Stand-in of the host (Minecraft's EndCrystalEntity, intermediary class_1511): data holder, no game logic. */
public class class_1511 extends class_1297 {
    public class_1511(class_1937 world) {
        super(world);
        width = height = 2.0f;
    }

    @Override
    public boolean method_5863() { return true; }
}
