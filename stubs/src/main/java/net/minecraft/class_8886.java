package net.minecraft;

/** Stand-in of the host (Minecraft's CrafterBlock, intermediary class_8886): a block type the mod only tests with instanceof. */
public class class_8886 extends class_2248 {
}
