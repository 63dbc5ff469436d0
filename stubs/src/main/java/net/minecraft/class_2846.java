package net.minecraft;

/** Stand-in of the host (Minecraft's PlayerActionC2SPacket, intermediary class_2846): data holder. */
public class class_2846 implements class_2596<class_2547> {
    /**
     * The real packet also carries a sequence number, and its Action enum has several more values.
     */
    private final class_2847 action;
    private final class_2338 pos;
    private final class_2350 direction;

    public class_2846(class_2847 action, class_2338 pos, class_2350 direction) {
        this.action = action;
        this.pos = pos;
        this.direction = direction;
    }

    @Override
    public String toString() { return "class_2846 " + action + " " + pos + " " + direction; }

    /** PlayerActionC2SPacket.Action. */
    public enum class_2847 {
        field_12969
    }
}
