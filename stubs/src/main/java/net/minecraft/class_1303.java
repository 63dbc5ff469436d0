package net.minecraft;

/** Stand-in of the host (Minecraft's ExperienceOrbEntity, intermediary class_1303): data holder, no game logic. */
public class class_1303 extends class_1297 {
    public class_1303(class_1937 world) {
        super(world);
    }
}
