package net.minecraft;

/** Stand-in of the host (Minecraft's model debug name, intermediary class_10813). */
public interface class_10813 {
    String debugName();
}
