package net.minecraft;

/** Stand-in of the host (a plant block, intermediary class_2266): a block type the mod only tests with instanceof. */
public class class_2266 extends class_2248 {
}
