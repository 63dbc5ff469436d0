package net.minecraft;

/** Stand-in of the host (Minecraft's EnderChestBlock, intermediary class_2336): a block type the mod only tests with instanceof. */
public class class_2336 extends class_2248 {
}
