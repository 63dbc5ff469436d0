package calridor.detect;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Per-player detection state with sliding windows and a decaying VL map.
 */
public class PlayerProfile {
    public final UUID uuid;
    public final String name;
    public final long startedTick;

    /* Aim windows (hits and rotations within the tick window, plus on-target history). */
    public final Deque<HitSample> hits = new ArrayDeque<>();
    public final Deque<RotationSample> rotations = new ArrayDeque<>();
    public final Map<String, String> lastEvidence = new HashMap<>();
    public final Map<String, Boolean> lastFlagged = new HashMap<>();
    public int swings;
    public int attributedHits;
    /** Per-victim continuous on-target ticks. */
    public final Map<Integer, Integer> ticksInCone = new HashMap<>();
    /** True for each recent rotation tick that had a valid target in cone. */
    public final Deque<Boolean> onTargetHistory = new ArrayDeque<>();
    /** Per-check violation levels, decayed over time. */
    public final Map<String, Double> violations = new HashMap<>();
    /** Last time a flag notification was sent (ms). */
    public long lastNotifyMs;
    /** Whether this profile should appear in the overlay. */
    public boolean visible = true;
    /** System time (ms) when the scan was started for this player. */
    public long scanStartTime;
    /** Duration of the scan in ms. */
    public long scanDurationMs;
    /** Number of checks that crossed the auto-stop threshold. */
    public int autoStopChecks;
    /** Keys of samples already notified. */
    public final Set<String> notifiedSamples = new HashSet<>();

    public PlayerProfile(UUID uuid, String name, long startedTick) {
        this.uuid = uuid;
        this.name = name;
        this.startedTick = startedTick;
    }

    /** Returns the decaying VL for a single check. */
    public double vl(String checkId) {
        return violations.getOrDefault(checkId, 0.0);
    }

    /** Adds decaying VL for a single check, capped at 100. */
    public void addVl(String checkId, double amount) {
        // The sum is taken before the cap, so 95 plus 10 stores 100 rather than 105.
        violations.merge(checkId, amount, Double::sum);
        double cap = 100.0;
        violations.computeIfPresent(checkId, (k, v) -> Math.min(v, cap));
    }

    /** Total decaying VL across checks whose id starts with the given category prefix. */
    public double totalVl(String prefix) {
        double sum = 0.0;
        for (Map.Entry<String, Double> e : violations.entrySet()) {
            if (e.getKey().startsWith(prefix)) sum += e.getValue();
        }
        return sum;
    }

    /** Reset violation levels, the hit window, counters and evidence. */
    public void resetVl() {
        violations.clear();
        hits.clear();
        swings = 0;
        attributedHits = 0;
        onTargetHistory.clear();
        lastEvidence.clear();
        lastFlagged.clear();
        notifiedSamples.clear();
    }

    /** Decays all violation levels by the given per-second rate, scaled by dt (seconds). */
    public void decay(double perSecond, double dtSeconds) {
        // Values clamp at zero but stay in the map; 2 per second over 0.5 s removes 1.0.
        double amount = perSecond * dtSeconds;
        violations.replaceAll((k, v) -> Math.max(0.0, v - amount));
    }

    /** Returns the number of per-check entries whose id starts with the given prefix and whose VL > 0. */
    public int flaggedChecks(String prefix) {
        // Entries that have decayed to exactly zero still exist in the map but are not counted
        // here.
        int n = 0;
        for (Map.Entry<String, Double> e : violations.entrySet())
            if (e.getKey().startsWith(prefix) && e.getValue() > 0) n++;
        return n;
    }

    /** Drops samples older than windowTicks relative to the current tick. */
    public void trim(long currentTick, int windowTicks) {
        // Both deques must be in ascending tick order, because trimming stops at the first sample
        // inside the window. The test is strict: at tick 100 with a 20-tick window, tick 80 is
        // kept and tick 79 is dropped.
        while (!hits.isEmpty() && currentTick - hits.peekFirst().clientTick() > windowTicks) {
            hits.pollFirst();
        }
        while (!rotations.isEmpty() && currentTick - rotations.peekFirst().clientTick() > windowTicks) {
            rotations.pollFirst();
        }
        // The on-target history is kept no longer than the rotation window by dropping its oldest
        // entries. This assumes one entry per rotation, appended in the same order.
        while (onTargetHistory.size() > rotations.size()) {
            onTargetHistory.pollFirst();
        }
    }
}
