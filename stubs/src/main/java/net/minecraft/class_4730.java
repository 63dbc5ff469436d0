package net.minecraft;

/** Stand-in of the host (Minecraft's SpriteIdentifier, intermediary class_4730): only a type to the mod. */
public class class_4730 {
}
