package net.minecraft;

/** Stand-in of the host (Minecraft's UseAction, intermediary class_1839): what using an item does. */
public enum class_1839 {
    /**
     * Lacks the game's eat, spyglass and horn actions, among others.
     */
    field_8952, // NONE
    field_8946, // DRINK
    field_8949, // BLOCK
    field_8953, // BOW
    field_8951, // SPEAR
    field_8947  // CROSSBOW
}
