package net.minecraft;

/** Stand-in of the host (Minecraft's BlockItem, intermediary class_1747): an item type the mod only tests with instanceof. */
public class class_1747 extends class_1792 {
}
