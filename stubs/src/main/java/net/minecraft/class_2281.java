package net.minecraft;

/** Stand-in of the host (Minecraft's ChestBlock, intermediary class_2281): a block type the mod only tests with instanceof. */
public class class_2281 extends class_2248 {
}
