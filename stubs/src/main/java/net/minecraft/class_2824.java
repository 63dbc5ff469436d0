package net.minecraft;

/** Stand-in of the host (Minecraft's PlayerInteractEntityC2SPacket, intermediary class_2824): data holder. */
public class class_2824 implements class_2596<class_2547> {
    /**
     * Only the entity id is kept; the real packet also carries the interaction type and the
     * sneaking flag.
     */
    private final int entityId;

    public class_2824(int entityId) {
        this.entityId = entityId;
    }

    @Override
    public String toString() { return "class_2824 entity=" + entityId; }
}
