package net.minecraft;

/** Stand-in of the host (Minecraft's ModelCommandRenderer, intermediary class_11683): only its nested type is used. */
public class class_11683 {
    /** CrumblingOverlayCommand: data holder */
    public static class class_11792 {
    }
}
