package net.minecraft;

/** Stand-in of the host (Minecraft's AnvilBlock, intermediary class_2199): a block type the mod only tests with instanceof. */
public class class_2199 extends class_2248 {
}
