package net.minecraft;

/** Stand-in of the host (Minecraft's PlayerEntityRenderState, intermediary class_10055): data holder, no game logic. */
public class class_10055 extends class_10034 {
    /** skinTextures */
    public class_8685 field_53520;
    /** left and right shoulder parrot variants (null: no parrot) */
    public Object field_53526, field_53527;
    /** capeVisible */
    public boolean field_53532;
}
