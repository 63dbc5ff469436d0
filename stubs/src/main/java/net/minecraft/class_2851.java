package net.minecraft;

/** Stand-in of the host (Minecraft's PlayerInputC2SPacket, intermediary class_2851): data holder. */
public class class_2851 implements class_2596<class_2547> {
    private final class_10185 input;

    public class_2851(class_10185 input) {
        this.input = input;
    }

    @Override
    public String toString() { return "class_2851 " + input; }
}
