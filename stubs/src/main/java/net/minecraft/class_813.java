package net.minecraft;

/** Stand-in of the host (Minecraft's ModelVariant, intermediary class_813): data holder. */
public record class_813(class_2960 modelId) {
}
