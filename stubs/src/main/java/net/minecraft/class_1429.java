package net.minecraft;

/** Stand-in of the host (Minecraft's AnimalEntity, intermediary class_1429): data holder, no game logic. */
public class class_1429 extends class_1296 {
    public class_1429(class_1937 world) {
        super(world);
    }
}
