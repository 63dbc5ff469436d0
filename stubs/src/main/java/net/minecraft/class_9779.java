package net.minecraft;

/** Stand-in of the host (Minecraft's RenderTickCounter, intermediary class_9779): holds the tick progress. */
public class class_9779 {
    public float tickProgress = 1.0f;

    /** getTickProgress(ignoreFreeze) */
    public float method_60637(boolean ignoreFreeze) { return tickProgress; }
}
