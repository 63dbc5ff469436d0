package net.minecraft;

/** Stand-in of the host (Minecraft's PacketListener, intermediary class_2547): marker interface. */
public interface class_2547 {
}
