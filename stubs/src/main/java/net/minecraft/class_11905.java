package net.minecraft;

/** Stand-in of the host (Minecraft's CharInput, intermediary class_11905): code point, modifiers. */
public record class_11905(int comp_4793, int comp_4794) {
}
