package net.minecraft;

/** Stand-in of the host (Minecraft's Heightmap, intermediary class_2902): holds only the heightmap types. */
public class class_2902 {
    /** Heightmap.Type. */
    public enum class_2903 {
        /**
         * The real Heightmap.Type has several more types than this one.
         */
        field_13197
    }
}
