package net.minecraft;

/** Stand-in of the host (Minecraft's ProjectileEntity, intermediary class_1676): data holder, no game logic. */
public class class_1676 extends class_1297 {
    public class_1676(class_1937 world) {
        super(world);
    }
}
