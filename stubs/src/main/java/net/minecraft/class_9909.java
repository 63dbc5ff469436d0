package net.minecraft;

/** Stand-in of the host (Minecraft's FrameGraphBuilder, intermediary class_9909): holds nothing. */
public class class_9909 {
}
