package net.minecraft;

/** Stand-in of the host (Minecraft's CraftingTableBlock, intermediary class_2304): a block type the mod only tests with instanceof. */
public class class_2304 extends class_2248 {
}
