package net.minecraft;

/** Stand-in of the host (Minecraft's workstation block, intermediary class_3713): a block type the mod only tests with instanceof. */
public class class_3713 extends class_2248 {
}
