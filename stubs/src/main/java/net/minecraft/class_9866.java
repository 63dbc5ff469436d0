package net.minecraft;

/** Stand-in of the host (Minecraft's AgeableWaterCreatureEntity, intermediary class_9866): only a type to the mod. */
public class class_9866 extends class_1296 {
    public class_9866(class_1937 world) {
        super(world);
    }
}
