package net.minecraft;

/**
 * Stand-in of the host (Minecraft's OrderedText, intermediary class_5481): a run of characters.
 * The host walks it with a character visitor; the stand-in just hands out its text.
 */
public interface class_5481 {
    String getString();
}
