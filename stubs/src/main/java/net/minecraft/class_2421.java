package net.minecraft;

/** Stand-in of the host (a crop-like block, intermediary class_2421): a block type the mod only tests with instanceof. */
public class class_2421 extends class_2248 {
}
