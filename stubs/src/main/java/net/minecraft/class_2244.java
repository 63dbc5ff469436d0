package net.minecraft;

/** Stand-in of the host (Minecraft's BedBlock, intermediary class_2244): a block type the mod only tests with instanceof. */
public class class_2244 extends class_2248 {
}
