package net.minecraft;

/** Stand-in of the host (Minecraft's AmbientEntity, intermediary class_1421): data holder, no game logic. */
public class class_1421 extends class_1308 {
    public class_1421(class_1937 world) {
        super(world);
    }
}
