package net.minecraft;

/** Stand-in of the host (Minecraft's LingeringPotionItem, intermediary class_1803): an item type the mod only tests with instanceof. */
public class class_1803 extends class_1792 {
}
