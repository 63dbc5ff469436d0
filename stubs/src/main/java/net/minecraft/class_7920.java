package net.minecraft;

/** Stand-in of the host (Minecraft's PlayerSkinType, intermediary class_7920). */
public enum class_7920 {
    field_41122, // SLIM
    field_41123  // WIDE
}
