package net.minecraft;

/** Stand-in of the host (Minecraft's BrewingStandBlock, intermediary class_2260): a block type the mod only tests with instanceof. */
public class class_2260 extends class_2248 {
}
