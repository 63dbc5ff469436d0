package net.minecraft;

/** Stand-in of the host (Minecraft's BlockEntityRenderState, intermediary class_11954): data holder. */
public class class_11954 {
}
