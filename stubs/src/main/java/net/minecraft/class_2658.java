package net.minecraft;

/** Stand-in of the host (Minecraft's CustomPayloadS2CPacket, intermediary class_2658): data holder. */
public record class_2658(class_8710 comp_1646) implements class_2596<class_2547> {
    @Override
    public String toString() { return "class_2658 " + comp_1646.method_56479().comp_2242(); }
}
