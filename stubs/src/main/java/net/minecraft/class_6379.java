package net.minecraft;

/** Stand-in of the host (Minecraft's Selectable, intermediary class_6379): only a type here. */
public interface class_6379 {
}
