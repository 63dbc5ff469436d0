package net.minecraft;

/** Stand-in of the host (Minecraft's workstation block, intermediary class_3717): a block type the mod only tests with instanceof. */
public class class_3717 extends class_2248 {
}
