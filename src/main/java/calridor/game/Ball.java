/*
 * A ball held in plain doubles that moves one tick per step(). Gravity lowers vertical velocity,
 * drag scales all three components, and then position advances by velocity. ticks counts toward
 * life until expired(), while isSane, clamp and impulse keep position and velocity within fixed
 * bounds. copy and copyFrom carry every field, including ticks, life and gravity.
 */
package calridor.game;

import java.util.Locale;

public final class Ball {

    public static final double GRAVITY = 0.03;

    /**
     * Per-tick velocity multiplier; with no gravity, speed after 100 steps is 0.99^100, about
     * 0.366 of its start.
     */
    public static final double DRAG = 0.99;

    /**
     * Bounds each velocity axis rather than speed(), so a diagonal ball can reach about 6.93 per
     * tick.
     */
    public static final double MAX_SPEED = 4.0;
    public static final double MAX_COORD = 3.0e7;

    public static final int DEFAULT_LIFE = 400;

    public double x, y, z;

    public double vx, vy, vz;

    public int ticks;

    public int life = DEFAULT_LIFE;

    public double gravity = GRAVITY;

    public Ball(double x, double y, double z, double vx, double vy, double vz) {
        this.x = x; this.y = y; this.z = z;
        this.vx = vx; this.vy = vy; this.vz = vz;
    }

    public static Ball at(double x, double y, double z) {
        return new Ball(x, y, z, 0, 0, 0);
    }

    public Ball withLife(int ticks) {
        // Life is raised to at least 20 ticks, so withLife(5) gives 20.
        this.life = Math.max(20, ticks);
        return this;
    }

    public Ball copy() {
        Ball b = new Ball(x, y, z, vx, vy, vz);
        b.ticks = ticks;
        b.life = life;
        b.gravity = gravity;
        return b;
    }

    public void copyFrom(Ball o) {
        x = o.x; y = o.y; z = o.z;
        vx = o.vx; vy = o.vy; vz = o.vz;
        ticks = o.ticks;
        life = o.life;
        gravity = o.gravity;
    }

    public void step() {
        // Gravity is applied before drag, so it is damped in the same tick: from rest, vy becomes
        // -0.03 times 0.99, which is -0.0297, after one step.
        vy -= gravity;

        vx *= DRAG;
        vy *= DRAG;
        vz *= DRAG;

        x += vx;
        y += vy;
        z += vz;
        ticks++;
    }

    public boolean expired() {
        return ticks >= life;
    }

    public double speed() {
        return Math.sqrt(vx * vx + vy * vy + vz * vz);
    }

    public double distSqTo(double ox, double oy, double oz) {
        double dx = x - ox, dy = y - oy, dz = z - oz;
        return dx * dx + dy * dy + dz * dz;
    }

    public boolean isSane() {
        return finite(x) && finite(y) && finite(z)
                && finite(vx) && finite(vy) && finite(vz)
                && Math.abs(x) <= MAX_COORD
                && Math.abs(y) <= MAX_COORD
                && Math.abs(z) <= MAX_COORD
                && Math.abs(vx) <= MAX_SPEED
                && Math.abs(vy) <= MAX_SPEED
                && Math.abs(vz) <= MAX_SPEED;
    }

    private static boolean finite(double v) {
        return !Double.isNaN(v) && !Double.isInfinite(v);
    }

    /**
     * A non-finite coordinate, whether NaN or infinite, is replaced first (x and z by 0, y by 64),
     * so clampCoord below only has the range to enforce. Velocities are clamped per axis, with NaN
     * becoming 0.
     */
    public Ball clamp() {
        if (!finite(x)) x = 0;
        if (!finite(y)) y = 64;
        if (!finite(z)) z = 0;

        vx = clampAxis(vx);
        vy = clampAxis(vy);
        vz = clampAxis(vz);

        x = clampCoord(x);
        y = clampCoord(y);
        z = clampCoord(z);
        return this;
    }

    private static double clampAxis(double v) {
        if (Double.isNaN(v)) return 0;
        return Math.max(-MAX_SPEED, Math.min(MAX_SPEED, v));
    }

    private static double clampCoord(double v) {
        if (Double.isNaN(v)) return 0;
        return Math.max(-MAX_COORD, Math.min(MAX_COORD, v));
    }

    /**
     * Adds the impulse and then clamps each axis, so vx 3.5 plus 1.0 gives 4.0, not 4.5.
     */
    public Ball impulse(double ix, double iy, double iz) {
        vx = clampAxis(vx + ix);
        vy = clampAxis(vy + iy);
        vz = clampAxis(vz + iz);
        return this;
    }

    @Override
    public String toString() {
        return String.format(Locale.ROOT,
                "(%.2f,%.2f,%.2f) v(%.3f,%.3f,%.3f)", x, y, z, vx, vy, vz);
    }
}
