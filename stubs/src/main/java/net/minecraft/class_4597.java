package net.minecraft;

/** Stand-in of the host (Minecraft's VertexConsumerProvider, intermediary class_4597). */
public interface class_4597 {
}
