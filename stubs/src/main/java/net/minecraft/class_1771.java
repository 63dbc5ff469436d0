package net.minecraft;

/** Stand-in of the host (an item with a use, intermediary class_1771): an item type the mod only tests with instanceof. */
public class class_1771 extends class_1792 {
}
