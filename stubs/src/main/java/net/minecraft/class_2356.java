package net.minecraft;

/** Stand-in of the host (Minecraft's FlowerBlock, intermediary class_2356): a block type the mod only tests with instanceof. */
public class class_2356 extends class_2248 {
}
