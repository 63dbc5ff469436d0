package net.minecraft;

/** Stand-in of the host (Minecraft's SweetBerryBushBlock, intermediary class_3830): only a type to the mod. */
public class class_3830 extends class_2248 {
}
