package net.minecraft;

/** Stand-in of the host (Minecraft's PlayerMoveC2SPacket, intermediary class_2828): data holder. */
public abstract class class_2828 implements class_2596<class_2547> {
    protected final double x, y, z;
    protected final float yaw, pitch;
    protected final boolean onGround, horizontalCollision, changePosition, changeLook;

    protected class_2828(double x, double y, double z, float yaw, float pitch, boolean onGround,
                         boolean horizontalCollision, boolean changePosition, boolean changeLook) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
        this.onGround = onGround;
        this.horizontalCollision = horizontalCollision;
        this.changePosition = changePosition;
        this.changeLook = changeLook;
    }

    public double method_12269(double current) { return changePosition ? x : current; }

    public double method_12268(double current) { return changePosition ? y : current; }

    public double method_12274(double current) { return changePosition ? z : current; }

    public float method_12270(float current) { return changeLook ? pitch : current; }

    public boolean method_36171() { return changePosition; }

    public boolean method_36172() { return changeLook; }

    @Override
    public String toString() {
        return getClass().getSimpleName() + (changePosition ? " x=" + x + " y=" + y + " z=" + z : "")
                + (changeLook ? " yaw=" + yaw + " pitch=" + pitch : "") + " onGround=" + onGround;
    }

    /** PlayerMoveC2SPacket.PositionAndOnGround. */
    public static class class_2829 extends class_2828 {
        public class_2829(double x, double y, double z, boolean onGround, boolean horizontalCollision) {
            super(x, y, z, 0f, 0f, onGround, horizontalCollision, true, false);
        }
    }
}
