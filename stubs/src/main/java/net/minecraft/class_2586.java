package net.minecraft;

/** Stand-in of the host (Minecraft's BlockEntity, intermediary class_2586): its type, position and state. */
public class class_2586 {
    private final class_2591<?> type;
    private final class_2338 pos;
    public class_2680 state;

    public class_2586(class_2591<?> type, class_2338 pos, class_2680 state) {
        this.type = type;
        this.pos = pos;
        this.state = state;
    }

    /** getPos */
    public class_2338 method_11016() { return pos; }

    /** getType */
    public class_2591<?> method_11017() { return type; }

    @Override
    public String toString() { return "BlockEntity[" + type + " " + pos + "]"; }
}
