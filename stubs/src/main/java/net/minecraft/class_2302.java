package net.minecraft;

/** Stand-in of the host (Minecraft's CropBlock, intermediary class_2302): a block type the mod only tests with instanceof. */
public class class_2302 extends class_2248 {
}
