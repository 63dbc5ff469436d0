package net.minecraft;

/** Stand-in of the host (Minecraft's PlayerInteractItemC2SPacket, intermediary class_2886): data holder. */
public class class_2886 implements class_2596<class_2547> {
    private final class_1268 hand;
    private final int sequence;
    private final float yaw, pitch;

    public class_2886(class_1268 hand, int sequence, float yaw, float pitch) {
        this.hand = hand;
        this.sequence = sequence;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    @Override
    public String toString() { return "class_2886 " + hand + " seq=" + sequence + " yaw=" + yaw + " pitch=" + pitch; }
}
