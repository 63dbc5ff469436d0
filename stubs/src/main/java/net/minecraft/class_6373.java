package net.minecraft;

/** Stand-in of the host (Minecraft's CommonPingS2CPacket, intermediary class_6373): data holder. */
public record class_6373(int comp_2235) implements class_2596<class_2547> {
}
