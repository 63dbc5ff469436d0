package net.minecraft;

/** Stand-in of the host (Minecraft's BucketItem, intermediary class_1755): an item type the mod only tests with instanceof. */
public class class_1755 extends class_1792 {
}
