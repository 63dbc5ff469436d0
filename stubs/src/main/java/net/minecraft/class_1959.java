package net.minecraft;

/** Stand-in of the host (Minecraft's Biome, intermediary class_1959): only its precipitation kinds. */
public class class_1959 {
    /** Biome.Precipitation */
    public enum class_1963 {
        field_9384, // NONE
        field_9382, // RAIN
        field_9383  // SNOW
    }
}
