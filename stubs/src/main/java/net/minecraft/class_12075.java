package net.minecraft;

/** Stand-in of the host (Minecraft's CameraRenderState, intermediary class_12075): data holder. */
public class class_12075 {
}
