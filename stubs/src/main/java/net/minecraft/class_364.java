package net.minecraft;

/** Stand-in of the host (Minecraft's Element, intermediary class_364): a GUI element that takes input. */
public interface class_364 {
    /** mouseClicked(Click, doubled) */
    default boolean method_25402(class_11909 click, boolean doubled) { return false; }
}
