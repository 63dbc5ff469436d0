package net.minecraft;

/** Stand-in of the host (Minecraft's AbstractMinecartEntity, intermediary class_1688): data holder, no game logic. */
public class class_1688 extends class_1297 {
    public class_1688(class_1937 world) {
        super(world);
    }
}
