package net.minecraft;

/** Stand-in of the host (Minecraft's vegetation block, intermediary class_2523): a block type the mod only tests with instanceof. */
public class class_2523 extends class_2248 {
}
