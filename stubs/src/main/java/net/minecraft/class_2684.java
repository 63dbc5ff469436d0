package net.minecraft;

/** Stand-in of the host (Minecraft's EntityS2CPacket, intermediary class_2684): relative entity move, data holder. */
public class class_2684 implements class_2596<class_2547> {
    /**
     * The real packet also carries yaw, pitch, an onGround flag and a rotate flag.
     */
    private final int id;
    private final short deltaX, deltaY, deltaZ;
    private final boolean positionChanged;

    public class_2684(int id, short deltaX, short deltaY, short deltaZ, boolean positionChanged) {
        this.id = id;
        this.deltaX = deltaX;
        this.deltaY = deltaY;
        this.deltaZ = deltaZ;
        this.positionChanged = positionChanged;
    }

    public class_1297 method_11645(class_1937 world) { return world.method_8469(id); }

    public boolean method_22826() { return positionChanged; }

    public short method_36150() { return deltaX; }

    public short method_36151() { return deltaY; }

    public short method_36152() { return deltaZ; }

    @Override
    public String toString() {
        return "class_2684 id=" + id + (positionChanged ? " d=" + deltaX + "," + deltaY + "," + deltaZ : "");
    }
}
