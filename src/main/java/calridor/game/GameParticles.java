package calridor.game;

import java.util.Random;

import net.minecraft.class_2394;
import net.minecraft.class_310;

import calridor.util.CullingEngine;

/**
 * Spawns game visuals through the CULL ENGINE's critical-particle window.
 *
 * <p>A far point is skipped outright (see {@link #inRange}); the range cap
 * follows the user's render distance, with a floor of 16 blocks and a ceiling
 * of {@link #MAX_RENDER_DISTANCE}.
 */
public final class GameParticles {

    /** Absolute ceiling on how far a game's particles may be (blocks); beyond
     *  this they are skipped, whatever the render distance. */
    public static final double MAX_RENDER_DISTANCE = 64.0;

    private GameParticles() {}

    /**
     * True if a point at ({@code x},{@code y},{@code z}) is close enough that its
     * particles are worth drawing, within both the chunked render distance and the
     * 64-block game ceiling.
     */
    public static boolean inRange(double x, double y, double z) {
        class_310 mc = class_310.method_1551();
        if (mc == null || mc.field_1724 == null) return false;
        // Range is the setting value times 16, at least 16. For example, 2 gives 32 blocks, 0
        // gives 16, and 10 gives 160 before the 64 cap below.
        double renderRange = Math.max(16.0, mc.field_1690.method_42503().method_41753() * 16.0);
        double maxR = Math.min(MAX_RENDER_DISTANCE, renderRange);
        // The comparison is against the squared range, so no square root is taken.
        return mc.field_1724.method_5649(x, y, z) <= maxR * maxR;
    }

    /**
     * Spawn a single particle, after the range check, inside the engine's
     * critical-particle window.
     */
    public static void spawn(class_2394 effect, double x, double y, double z,
                             double vx, double vy, double vz) {
        class_310 mc = class_310.method_1551();
        // With no world or no effect, nothing is spawned and the culling window is never opened.
        if (mc == null || mc.field_1687 == null || effect == null) return;
        if (!inRange(x, y, z)) return;
        // Begin and end are paired through finally, so the window closes even if spawning throws.
        CullingEngine.beginCriticalParticle();
        try {
            mc.field_1687.method_8406(effect, x, y, z, vx, vy, vz);
        } finally {
            CullingEngine.endCriticalParticle();
        }
    }

    /**
     * Spawn {@code count} particles scattered around ({@code x},{@code y},{@code z}),
     * each picked at random from {@code pool}.
     */
    public static void scatter(class_2394[] pool, Random rng, double jitter,
                               int count, double x, double y, double z, double spread) {
        // An empty pool is rejected here because nextInt(0) would throw.
        if (pool == null || pool.length == 0 || count <= 0) return;
        // Only the centre is range-checked. Jittered points of one burst may land slightly past
        // the cap.
        if (!inRange(x, y, z)) return;
        CullingEngine.beginCriticalParticle();
        try {
            class_310 mc = class_310.method_1551();
            // This early return still runs the finally block, so the window opened above is
            // closed.
            if (mc == null || mc.field_1687 == null) return;
            for (int i = 0; i < count; i++) {
                class_2394 e = pool[rng.nextInt(pool.length)];
                // Offsets fall in [-jitter/2, jitter/2). For example, a jitter of 1.0 gives up to
                // ±0.5 blocks on each axis.
                double ox = (rng.nextDouble() - 0.5) * jitter;
                double oy = (rng.nextDouble() - 0.5) * jitter;
                double oz = (rng.nextDouble() - 0.5) * jitter;
                double vx = (rng.nextDouble() - 0.5) * spread;
                double vy = (rng.nextDouble() - 0.5) * spread;
                double vz = (rng.nextDouble() - 0.5) * spread;
                mc.field_1687.method_8406(e, x + ox, y + oy, z + oz, vx, vy, vz);
            }
        } finally {
            CullingEngine.endCriticalParticle();
        }
    }
}
