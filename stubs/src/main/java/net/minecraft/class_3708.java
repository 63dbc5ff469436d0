package net.minecraft;

/** Stand-in of the host (Minecraft's BarrelBlock, intermediary class_3708): a block type the mod only tests with instanceof. */
public class class_3708 extends class_2248 {
}
