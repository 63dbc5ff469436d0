package net.minecraft;

/** Stand-in of the host (Minecraft's JukeboxBlock, intermediary class_2387): a block type the mod only tests with instanceof. */
public class class_2387 extends class_2248 {
}
