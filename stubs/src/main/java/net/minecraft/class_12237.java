package net.minecraft;

/** Stand-in of the host (Minecraft's text effect rectangle, intermediary class_12237): only a type here. */
public interface class_12237 {
}
