package net.minecraft;

/** Stand-in of the host (Minecraft's MaceItem, intermediary class_9239): an item type the mod only tests with instanceof. */
public class class_9239 extends class_1792 {
}
