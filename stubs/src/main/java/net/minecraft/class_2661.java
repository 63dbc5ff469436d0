package net.minecraft;

/** Stand-in of the host (Minecraft's DisconnectS2CPacket, intermediary class_2661): data holder. */
public record class_2661(class_2561 comp_3131) implements class_2596<class_2547> {
}
