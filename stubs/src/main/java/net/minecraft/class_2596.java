package net.minecraft;

/** Stand-in of the host (Minecraft's Packet, intermediary class_2596): the packet interface. */
public interface class_2596<T extends class_2547> {
    /** Packet.apply: the game handles the packet; the stand-in records it as an applied inbound packet. */
    default void method_65081(T listener) {
        // Only logs the packet; in the real game each packet passes itself to its own listener
        // handler.
        standin.Record.log("packet", "<- " + this);
    }
}
