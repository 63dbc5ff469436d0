package net.minecraft;

/** Stand-in of the host (Minecraft's EnchantingTableBlock, intermediary class_2331): a block type the mod only tests with instanceof. */
public class class_2331 extends class_2248 {
}
