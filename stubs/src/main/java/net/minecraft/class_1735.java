package net.minecraft;

/** Stand-in of the host (Minecraft's Slot, intermediary class_1735): holds a stack. */
public class class_1735 {
    public class_1799 stack = class_1799.field_8037;

    /** hasStack */
    public boolean method_7681() { return !stack.method_7960(); }
}
