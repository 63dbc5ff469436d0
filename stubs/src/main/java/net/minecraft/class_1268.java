package net.minecraft;

/** Stand-in of the host (Minecraft's Hand, intermediary class_1268). */
public enum class_1268 { field_5808, field_5810 }
