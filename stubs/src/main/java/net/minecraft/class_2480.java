package net.minecraft;

/** Stand-in of the host (Minecraft's ShulkerBoxBlock, intermediary class_2480): a block type the mod only tests with instanceof. */
public class class_2480 extends class_2248 {
}
