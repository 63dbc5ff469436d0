package net.minecraft;

/** Stand-in of the host (Minecraft's PlayerPositionLookS2CPacket, intermediary class_2708): data holder. */
public class class_2708 implements class_2596<class_2547> {
    /**
     * Only the teleport id is kept, while the real packet also carries position, velocity,
     * rotation and flags.
     */
    private final int teleportId;

    public class_2708(int teleportId) {
        this.teleportId = teleportId;
    }

    @Override
    public String toString() { return "class_2708 teleport=" + teleportId; }
}
