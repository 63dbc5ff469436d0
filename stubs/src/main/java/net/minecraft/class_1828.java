package net.minecraft;

/** Stand-in of the host (Minecraft's SplashPotionItem, intermediary class_1828): an item type the mod only tests with instanceof. */
public class class_1828 extends class_1792 {
}
