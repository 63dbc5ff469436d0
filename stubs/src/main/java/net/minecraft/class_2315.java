package net.minecraft;

/** Stand-in of the host (Minecraft's DispenserBlock, intermediary class_2315): a block type the mod only tests with instanceof. */
public class class_2315 extends class_2248 {
}
