package net.minecraft;

/** Stand-in of the host (Minecraft's ItemFrameEntity, intermediary class_1533): data holder, no game logic. */
public class class_1533 extends class_1297 {
    public class_1533(class_1937 world) {
        super(world);
    }
}
