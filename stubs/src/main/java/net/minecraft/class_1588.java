package net.minecraft;

/** Stand-in of the host (Minecraft's HostileEntity, intermediary class_1588): data holder, no game logic. */
public class class_1588 extends class_1308 {
    public class_1588(class_1937 world) {
        super(world);
    }
}
