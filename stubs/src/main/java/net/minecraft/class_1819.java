package net.minecraft;

/** Stand-in of the host (Minecraft's ShieldItem, intermediary class_1819): an item type the mod only tests with instanceof. */
public class class_1819 extends class_1792 {
}
