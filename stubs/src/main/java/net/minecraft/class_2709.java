package net.minecraft;

/** Stand-in of the host (Minecraft's PositionFlag, intermediary class_2709): no constant is used by the mod. */
public enum class_2709 {
}
