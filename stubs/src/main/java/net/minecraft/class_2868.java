package net.minecraft;

/** Stand-in of the host (Minecraft's UpdateSelectedSlotC2SPacket, intermediary class_2868): data holder. */
public class class_2868 implements class_2596<class_2547> {
    private final int slot;

    public class_2868(int slot) {
        this.slot = slot;
    }

    @Override
    public String toString() { return "class_2868 slot=" + slot; }
}
