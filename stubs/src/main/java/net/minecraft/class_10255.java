package net.minecraft;

/** Stand-in of the host (Minecraft's AbstractBoatEntity, intermediary class_10255): data holder, no game logic. */
public class class_10255 extends class_1297 {
    public boolean leftPaddleMoving, rightPaddleMoving;

    public class_10255(class_1937 world) {
        super(world);
        width = 1.375f;
        height = 0.5625f;
    }

    /** tick: the boat updates its velocity and paddles each tick. */
    @Override
    public void method_5773() {
        if (standin.Hooks.head(this, "tick")) return;
        method_5670();
        method_7548();
        method_7550();
        standin.Hooks.tail(this, "tick");
    }

    /** updateVelocity */
    public void method_7548() {
        // Only the hooks run here; Minecraft's version works the boat's drag, gravity and buoyancy
        // into its velocity.
        if (standin.Hooks.head(this, "updateVelocity")) return;
        standin.Hooks.tail(this, "updateVelocity");
    }

    /** updatePaddles */
    public void method_7550() {
        if (standin.Hooks.head(this, "updatePaddles")) return;
        standin.Hooks.tail(this, "updatePaddles");
    }

    /** setPaddlesMoving(left, right) */
    public void method_64490(boolean left, boolean right) {
        leftPaddleMoving = left;
        rightPaddleMoving = right;
    }

    @Override
    public boolean method_5863() { return true; }
}
