package net.minecraft;

/** Stand-in of the host (Minecraft's MessageIndicator, intermediary class_7591): only a type here. */
public final class class_7591 {
}
