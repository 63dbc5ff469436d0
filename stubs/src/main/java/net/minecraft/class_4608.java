package net.minecraft;

/** Stand-in of the host (Minecraft's OverlayTexture, intermediary class_4608). */
public final class class_4608 {
    /** DEFAULT_UV */
    public static final int field_21444 = 655360;

    private class_4608() {}
}
