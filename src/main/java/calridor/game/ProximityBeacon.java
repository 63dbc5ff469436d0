package calridor.game;

import net.minecraft.class_1657;
import net.minecraft.class_2394;
import net.minecraft.class_2398;
import net.minecraft.class_243;

/**
 * One NEARBY BOARD's signpost.
 *
 * <p>While the player is in range, a short particle ribbon anchored just off
 * the eye and aimed at the board is re-stamped every few ticks.
 */
public final class ProximityBeacon {

    /** Cap on simultaneous signposts. */
    public static final int MAX_BEACONS = 3;

    /** Acquire a board within this many blocks. */
    public static final double DEFAULT_RADIUS = 30.0;
    /** Drop out only this far past the acquire radius, so the beacon never blinks at the edge. */
    public static final double HYSTERESIS = 3.0;

    /**
     * Redraw the ribbon every this many ticks; particle lifetime is finite, so
     * the ribbon is re-stamped to stay visible.
     */
    private static final int REFRESH_TICKS = 4;

    /** Particles per ribbon. */
    private static final int PARTICLES = 4;
    /** Ribbon length (blocks). */
    private static final double POINTER_LENGTH = 3.0;
    /** How far off your eye the ribbon starts. */
    private static final double POINTER_OFFSET = 1.4;

    public final String gameId;
    public final GameType type;
    public final String hostName;

    /** The board's last reported world position. */
    public double x, y, z;
    public long lastHeardMs;
    /** True while the player is inside the hysteresis band. */
    public boolean inRange;
    public boolean announced;
    /** False once the beacon is retired; an inactive beacon does nothing on tick. */
    public boolean active = true;

    /**
     * Not reset on leaving range, so after re-entry the first redraw can come in fewer than 4
     * ticks.
     */
    private int sinceRefresh;

    public ProximityBeacon(String gameId, GameType type, String hostName,
                           double x, double y, double z, long heardMs) {
        this.gameId = gameId;
        this.type = type;
        this.hostName = hostName == null ? "" : hostName;
        this.x = x;
        this.y = y;
        this.z = z;
        this.lastHeardMs = heardMs;
    }

    /** Move the beacon to a newly reported position. */
    public void moveTo(double nx, double ny, double nz, long heardMs) {
        this.x = nx;
        this.y = ny;
        this.z = nz;
        this.lastHeardMs = heardMs;
    }

    /**
     * Maintain the in-range state with hysteresis. While in range, the ray is
     * redrawn from the player's CURRENT eye against the board's position every
     * {@link #REFRESH_TICKS} ticks; leaving range clears {@link #announced}.
     */
    public void tick(class_1657 player, double radius) {
        if (!active || player == null) return;
        // Radius has a floor of 4. For example, 30 gives an acquire bound of 900 and a drop bound
        // of 33² = 1089.
        double r = Math.max(4.0, radius);
        double acquireSq = r * r;
        double dropSq = (r + HYSTERESIS) * (r + HYSTERESIS);

        double distSq = player.method_5649(x, y, z);
        boolean was = inRange;
        // Between 30 and 33 blocks the state stays as it was, so moving along the edge cannot
        // toggle it every tick.
        if (inRange) {
            if (distSq > dropSq) inRange = false;
        } else if (distSq <= acquireSq) {
            inRange = true;
        }

        // Particles only, no entity: a short streamer from just off the eye
        // aimed at the board.
        boolean entered = inRange && !was;
        // The counter must reach 4 before drawing, so a fresh beacon first draws on its fourth
        // tick in range.
        if (inRange) {
            if (++sinceRefresh >= REFRESH_TICKS) {
                sinceRefresh = 0;
                drawTrail(player);
            }
        } else {
            // Leaving range clears announced, so the next entry can announce again.
            announced = false;
        }
    }

    /** Stream the beacon particles from just off the eye toward the board. */
    private void drawTrail(class_1657 player) {
        class_243 eye = player.method_33571();
        class_243 target = new class_243(x, y, z);
        class_243 dir = target.method_1020(eye);
        // A board at the eye gives a near-zero direction that cannot be normalised, so nothing is
        // drawn.
        if (dir.method_1027() < 1.0E-6) return;
        dir = dir.method_1029();
        class_2394 effect = particleFor(type);

        // 3.0 / 4 = 0.75, so particles sit at 1.4, 2.15, 2.9 and 3.65 blocks from the eye. Max(1,
        // …) keeps a zero count from dividing by zero.
        double step = POINTER_LENGTH / Math.max(1, PARTICLES);
        for (int i = 0; i < PARTICLES; i++) {
            double t = POINTER_OFFSET + i * step;
            // Each particle passes through GameParticles.spawn, so the 64-block range cap applies
            // to every one.
            GameParticles.spawn(effect,
                    eye.field_1352 + dir.field_1352 * t, eye.field_1351 + dir.field_1351 * t,
                    eye.field_1350 + dir.field_1350 * t, 0, 0, 0);
        }
    }

    /** The beacon's particle for each game type. */
    public static class_2394 particleFor(GameType type) {
        // A null type falls back to the same particle as TENNIS.
        if (type == null) return class_2398.field_11207;
        switch (type) {
            case TENNIS: return class_2398.field_11207;
            case KEEPUP: return class_2398.field_11211;
            case CATCH:  return class_2398.field_28013;
            default:     return class_2398.field_11207;
        }
    }

    public String label() {
        return type.displayName + (hostName.isEmpty() ? "" : " by " + hostName);
    }
}
