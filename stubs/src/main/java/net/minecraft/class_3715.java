package net.minecraft;

/** Stand-in of the host (Minecraft's LecternBlock, intermediary class_3715): a block type the mod only tests with instanceof. */
public class class_3715 extends class_2248 {
}
