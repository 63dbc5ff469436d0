package net.minecraft;

import io.netty.channel.ChannelHandlerContext;

/** Stand-in of the host (Minecraft's ClientConnection, intermediary class_2535): records sent packets, applies received ones. */
public class class_2535 {
    /** The listener inbound packets are applied to (the play network handler once joined). */
    public class_2547 listener;

    /** ClientConnection.send: "[packet] ..." unless a HEAD handler held or dropped it. */
    public void method_10743(class_2596<?> packet) {
        if (standin.Hooks.head(this, "send", packet)) return;
        // Only adds a log line; the real ClientConnection writes the packet to its network
        // channel.
        standin.Record.log("packet", String.valueOf(packet));
    }

    /** ClientConnection.channelRead0: a packet from the server; applied to the listener unless cancelled. */
    @SuppressWarnings("unchecked")
    public void channelRead0(ChannelHandlerContext ctx, class_2596<?> packet) {
        if (standin.Hooks.head(this, "channelRead0", ctx, packet)) return;
        ((class_2596<class_2547>) packet).method_65081(listener);
    }

    /** Stand-in entry: delivers an inbound packet as the server would. */
    public void receive(class_2596<?> packet) {
        channelRead0(null, packet);
    }
}
