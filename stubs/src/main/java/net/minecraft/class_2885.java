package net.minecraft;

/** Stand-in of the host (Minecraft's PlayerInteractBlockC2SPacket, intermediary class_2885): data holder. */
public class class_2885 implements class_2596<class_2547> {
    private final class_1268 hand;
    private final class_3965 hitResult;
    private final int sequence;

    public class_2885(class_1268 hand, class_3965 hitResult, int sequence) {
        this.hand = hand;
        this.hitResult = hitResult;
        this.sequence = sequence;
    }

    @Override
    public String toString() { return "class_2885 " + hand + " seq=" + sequence; }
}
