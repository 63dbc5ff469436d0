package net.minecraft;

/** Stand-in of the host (Minecraft's PlayerRespawnS2CPacket, intermediary class_2724): no data held. */
public class class_2724 implements class_2596<class_2547> {
    /**
     * Holds no data, while the real packet carries the spawn info and flags for which data to
     * keep.
     */
    @Override
    public String toString() { return "class_2724"; }
}
