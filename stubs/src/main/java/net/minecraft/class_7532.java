package net.minecraft;

/** Stand-in of the host (Minecraft's PlayerSkinDrawer, intermediary class_7532): draws nothing. */
public final class class_7532 {
    private class_7532() {}

    /**
     * Empty here; Minecraft draws the player's face.
     */
    public static void method_44445(class_332 ctx, class_2960 texture, int x, int y, int size, boolean hatVisible, boolean upsideDown, int color) {
    }

    public static void method_44443(class_332 ctx, class_8685 textures, int x, int y, int size, int color) {
    }
}
