package net.minecraft;

/** Stand-in of the host (Minecraft's SpriteDimensions, intermediary class_7771): width and height. */
public record class_7771(int width, int height) {}
