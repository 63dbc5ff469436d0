package net.minecraft;

/**
 * Stand-in of the host (Minecraft's EntityVelocityUpdateS2CPacket, intermediary class_2743): data holder.
 * The mod reads and scales these fields by reflection under their intermediary names, the names they
 * carry in the running game.
 */
public class class_2743 implements class_2596<class_2547> {
    private final int field_12564;
    private final int field_12563;
    private final int field_12562;
    private final int field_12561;

    public class_2743(int id, int velocityX, int velocityY, int velocityZ) {
        this.field_12564 = id;
        this.field_12563 = velocityX;
        this.field_12562 = velocityY;
        this.field_12561 = velocityZ;
    }

    @Override
    public String toString() { return "class_2743 id=" + field_12564 + " v=" + field_12563 + "," + field_12562 + "," + field_12561; }
}
