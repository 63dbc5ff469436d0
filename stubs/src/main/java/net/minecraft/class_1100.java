package net.minecraft;

/** Stand-in of the host (Minecraft's UnbakedModel, intermediary class_1100). */
public interface class_1100 {
}
