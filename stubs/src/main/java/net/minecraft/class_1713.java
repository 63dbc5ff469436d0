package net.minecraft;

/** Stand-in of the host (Minecraft's SlotActionType, intermediary class_1713). */
public enum class_1713 {
    /** QUICK_MOVE */ field_7794,
    /** SWAP */ field_7791
}
