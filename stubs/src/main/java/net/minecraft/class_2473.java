package net.minecraft;

/** Stand-in of the host (Minecraft's SaplingBlock, intermediary class_2473): a block type the mod only tests with instanceof. */
public class class_2473 extends class_2248 {
}
