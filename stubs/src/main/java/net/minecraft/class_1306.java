package net.minecraft;

/** Stand-in of the host (Minecraft's Arm, intermediary class_1306). */
public enum class_1306 { field_6182, field_6183 }
