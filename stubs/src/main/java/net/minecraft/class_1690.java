package net.minecraft;

/** Stand-in of the host (Minecraft's BoatEntity, intermediary class_1690): data holder, no game logic. */
public class class_1690 extends class_10255 {
    public class_1690(class_1937 world) {
        super(world);
    }
}
