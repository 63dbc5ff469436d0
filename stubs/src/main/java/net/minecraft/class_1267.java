package net.minecraft;

/** Stand-in of the host (Minecraft's Difficulty, intermediary class_1267). */
public enum class_1267 {
    field_5801, // PEACEFUL
    field_5805, // EASY
    field_5802, // NORMAL
    field_5807  // HARD
}
