package net.minecraft;

/** Stand-in of the host (Minecraft's PlayerAbilities, intermediary class_1656): data holder. */
public class class_1656 {
    /** creativeMode */
    public boolean field_7477;
    /** flying */
    public boolean field_7479;
}
