package net.minecraft;

/** Stand-in of the host (Minecraft's BowItem, intermediary class_1753): an item type the mod only tests with instanceof. */
public class class_1753 extends class_1792 {
}
