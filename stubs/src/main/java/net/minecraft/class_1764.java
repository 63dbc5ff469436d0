package net.minecraft;

/** Stand-in of the host (Minecraft's CrossbowItem, intermediary class_1764): an item type the mod only tests with instanceof. */
public class class_1764 extends class_1792 {
}
