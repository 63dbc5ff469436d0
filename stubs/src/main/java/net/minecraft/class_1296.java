package net.minecraft;

/** Stand-in of the host (Minecraft's PassiveEntity, intermediary class_1296): data holder, no game logic. */
public class class_1296 extends class_1308 {
    public class_1296(class_1937 world) {
        super(world);
    }
}
