package net.minecraft;

/** Stand-in of the host (Minecraft's HoverEvent, intermediary class_2568): data holder. */
public interface class_2568 {
    /** ShowText(Text value) */
    record class_10613(class_2561 value) implements class_2568 {}
}
