package net.minecraft;

/** Stand-in of the host (Minecraft's CloudRenderMode, intermediary class_4063). */
public enum class_4063 {
    /** OFF */ field_18162,
    /** FAST */ field_18163,
    /** FANCY */ field_18164
}
