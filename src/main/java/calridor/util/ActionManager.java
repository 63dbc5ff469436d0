/*
 * Records, in static fields, the wall-clock time and the age-counter tick of eight player actions,
 * and answers how long ago each one happened. Each on* recorder stamps both values together. The
 * ticksSince*, msSince* and *InLastTicks queries all go through the private ticksSince and msSince
 * helpers, which return Long.MAX_VALUE for an action never recorded. A query only gives a real
 * answer after its recorder has been called, and nothing in the class resets the fields.
 */
package calridor.util;

import net.minecraft.class_310;

/**
 * Global ticker that records the last time/tick of every notable player action.
 *
 * Call {@link #onHit()}, {@link #onGotHit()}, {@link #onJump()}, {@link #onSprint()},
 * {@link #onSneak()}, {@link #onPlace()}, {@link #onBreak()}, {@link #onSwing()}
 * from the appropriate event callbacks.
 */
public class ActionManager {
    /**
     * Fetched once when the class loads; tick() reads the player through it on every call.
     */
    private static final class_310 mc = class_310.method_1551();

    // --- timestamps ---
    private static long lastHitMs      = 0L;
    private static long lastGotHitMs   = 0L;
    private static long lastJumpMs     = 0L;
    private static long lastSprintMs   = 0L;
    private static long lastSneakMs    = 0L;
    private static long lastPlaceMs    = 0L;
    private static long lastBreakMs    = 0L;
    private static long lastSwingMs    = 0L;

    // --- tick counters (based on the player's age) ---
    private static int lastHitTick      = 0;
    private static int lastGotHitTick   = 0;
    private static int lastJumpTick     = 0;
    private static int lastSprintTick   = 0;
    private static int lastSneakTick    = 0;
    private static int lastPlaceTick    = 0;
    private static int lastBreakTick    = 0;
    private static int lastSwingTick    = 0;

    // --- recorders ---

    public static void onHit()     { lastHitMs    = now(); lastHitTick    = tick(); }
    /**
     * Both stamps are taken at the same moment, so the tick and wall-clock queries describe the
     * same event.
     */
    public static void onGotHit()  { lastGotHitMs = now(); lastGotHitTick = tick(); }
    public static void onJump()    { lastJumpMs   = now(); lastJumpTick   = tick(); }
    public static void onSprint()  { lastSprintMs = now(); lastSprintTick = tick(); }
    public static void onSneak()   { lastSneakMs  = now(); lastSneakTick  = tick(); }
    public static void onPlace()   { lastPlaceMs  = now(); lastPlaceTick  = tick(); }
    public static void onBreak()   { lastBreakMs  = now(); lastBreakTick  = tick(); }
    public static void onSwing()   { lastSwingMs  = now(); lastSwingTick  = tick(); }

    // --- tick queries ---

    /** Ticks elapsed since last hit, from the in-world age counter. */
    public static long ticksSinceHit()    { return ticksSince(lastHitTick); }
    public static long ticksSinceGotHit() { return ticksSince(lastGotHitTick); }
    public static long ticksSinceJump()   { return ticksSince(lastJumpTick); }
    public static long ticksSinceSprint() { return ticksSince(lastSprintTick); }
    public static long ticksSinceSneak()  { return ticksSince(lastSneakTick); }
    public static long ticksSincePlace()  { return ticksSince(lastPlaceTick); }
    public static long ticksSinceBreak()  { return ticksSince(lastBreakTick); }
    public static long ticksSinceSwing()  { return ticksSince(lastSwingTick); }

    // --- wall-clock queries ---

    public static long msSinceHit()    { return msSince(lastHitMs); }
    public static long msSinceGotHit() { return msSince(lastGotHitMs); }
    public static long msSinceJump()   { return msSince(lastJumpMs); }
    public static long msSinceSprint() { return msSince(lastSprintMs); }
    public static long msSinceSneak()  { return msSince(lastSneakMs); }
    public static long msSincePlace()  { return msSince(lastPlaceMs); }
    public static long msSinceBreak()  { return msSince(lastBreakMs); }
    public static long msSinceSwing()  { return msSince(lastSwingMs); }

    // --- convenience booleans ---

    public static boolean hitInLastTicks(int n)    { return ticksSince(lastHitTick) <= n; }
    /**
     * Inclusive bound, as in hitInLastTicks: with n = 5, a hit at tick 100 still counts at tick
     * 105. A never-recorded action yields Long.MAX_VALUE and so is always false.
     */
    public static boolean gotHitInLastTicks(int n) { return ticksSince(lastGotHitTick) <= n; }
    public static boolean jumpedInLastTicks(int n) { return ticksSince(lastJumpTick) <= n; }

    // ---- helpers ----

    private static long now() { return System.currentTimeMillis(); }

    private static int tick() {
        // With mc.field_1724 null the tick reads 0, so a recorder called then stores the same
        // value that means never recorded.
        return mc.field_1724 != null ? mc.field_1724.field_6012 : 0;
    }

    private static long ticksSince(int recorded) {
        // Zero doubles as the never-recorded marker, so a stamp taken while the counter was 0 also
        // reports Long.MAX_VALUE.
        if (recorded == 0) return Long.MAX_VALUE;
        int current = tick();
        if (current < recorded) return Long.MAX_VALUE; // age counter restarted
        // For example, recorded 100 and current 140 gives 40; recorded 500 and current 20 is
        // caught just above.
        return current - recorded;
    }

    private static long msSince(long recorded) {
        // Zero again means never recorded, so a threshold test such as msSinceHit() < 200 stays
        // false until the first stamp.
        return recorded == 0L ? Long.MAX_VALUE : now() - recorded;
    }
}
