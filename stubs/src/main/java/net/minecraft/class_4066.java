package net.minecraft;

/** Stand-in of the host (Minecraft's ParticlesMode, intermediary class_4066). */
public enum class_4066 {
    /** ALL */ field_18197,
    /** DECREASED */ field_18198,
    /** MINIMAL */ field_18199
}
