package net.minecraft;

/** Stand-in of the host (Minecraft's AbstractFurnaceBlock, intermediary class_2363): a block type the mod only tests with instanceof. */
public class class_2363 extends class_2248 {
}
