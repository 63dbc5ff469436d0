package net.minecraft;

/** Stand-in of the host (Minecraft's BlockRenderView, intermediary class_1920): a block view. */
public interface class_1920 extends class_1922 {
}
