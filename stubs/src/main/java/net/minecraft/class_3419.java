package net.minecraft;

/** Stand-in of the host (Minecraft's SoundCategory, intermediary class_3419). */
public enum class_3419 {
    /**
     * One category only.
     */
    field_15253
}
