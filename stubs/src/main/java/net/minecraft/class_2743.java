package net.minecraft;

/**
 * Stand-in of the host (Minecraft's EntityVelocityUpdateS2CPacket, intermediary class_2743): data holder.
 * The mod reads and scales these fields by reflection under these names.
 */
public class class_2743 implements class_2596<class_2547> {
    private int id;
    private int velocityX;
    private int velocityY;
    private int velocityZ;

    public class_2743(int id, int velocityX, int velocityY, int velocityZ) {
        this.id = id;
        this.velocityX = velocityX;
        this.velocityY = velocityY;
        this.velocityZ = velocityZ;
    }

    @Override
    public String toString() { return "class_2743 id=" + id + " v=" + velocityX + "," + velocityY + "," + velocityZ; }
}
