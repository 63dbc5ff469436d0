package net.minecraft;

/** Stand-in of the host (Minecraft's ModelTextures, intermediary class_10419): only a type to the mod. */
public class class_10419 {
}
