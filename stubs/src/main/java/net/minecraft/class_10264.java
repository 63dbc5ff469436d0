package net.minecraft;

/** Stand-in of the host (Minecraft's EntityPositionSyncS2CPacket, intermediary class_10264): entity id and position. */
public record class_10264(int comp_3223, class_10182 comp_3224) implements class_2596<class_2547> {
}
