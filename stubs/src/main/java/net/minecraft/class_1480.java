package net.minecraft;

/** Stand-in of the host (Minecraft's WaterCreatureEntity, intermediary class_1480): data holder, no game logic. */
public class class_1480 extends class_1308 {
    public class_1480(class_1937 world) {
        super(world);
    }
}
