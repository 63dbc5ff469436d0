package net.minecraft;

/** Stand-in of the host (Minecraft's BeaconBlock, intermediary class_2238): a block type the mod only tests with instanceof. */
public class class_2238 extends class_2248 {
}
