package net.minecraft;

/** Stand-in of the host (Minecraft's AbstractSignBlock, intermediary class_2478): a block type the mod only tests with instanceof. */
public class class_2478 extends class_2248 {
}
