package net.minecraft;

/** Stand-in of the host (Minecraft's KeepAliveS2CPacket, intermediary class_2670): data holder. */
public record class_2670(long comp_2234) implements class_2596<class_2547> {
}
