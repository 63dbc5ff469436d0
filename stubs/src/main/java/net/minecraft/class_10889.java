package net.minecraft;

/** Stand-in of the host (Minecraft's BlockModelPart, intermediary class_10889). */
public interface class_10889 {
}
