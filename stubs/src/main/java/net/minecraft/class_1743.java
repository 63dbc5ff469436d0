package net.minecraft;

/** Stand-in of the host (Minecraft's AxeItem, intermediary class_1743): an item type the mod only tests with instanceof. */
public class class_1743 extends class_1792 {
}
