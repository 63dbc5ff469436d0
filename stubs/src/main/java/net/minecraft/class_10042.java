package net.minecraft;

/** Stand-in of the host (Minecraft's LivingEntityRenderState, intermediary class_10042): data holder, no game logic. */
public class class_10042 extends class_10017 {
    /** bodyYaw */
    public float field_53446;
    /** relativeHeadYaw */
    public float field_53447;
    /** pitch */
    public float field_53448;
}
