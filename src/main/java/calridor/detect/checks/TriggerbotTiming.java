/*
 * Flags a player when the gaps between consecutive hits sit close to 12.5 client ticks for at
 * least a configured share of intervals. Each hit is paired with the one before it in iteration
 * order, and pairs whose tick difference is not positive are skipped.
 */
package calridor.detect.checks;

import java.util.Iterator;

import calridor.detect.CheckResult;
import calridor.detect.HitSample;
import calridor.detect.PlayerProfile;
import calridor.module.misc.CheatDetectorMod;

public class TriggerbotTiming extends Check {

    /**
     * At 20 client ticks per second, 12.5 ticks is 0.625 s, the interval given in description().
     */
    private static final double PERFECT_INTERVAL_TICKS = 12.5;

    public TriggerbotTiming() { super("tb.timing", "Perfect Timing"); }

    @Override
    public String description() { return "Detects hits at exactly 0.625s intervals (sword attack speed), indicative of a triggerbot"; }

    @Override
    public boolean enabled(CheatDetectorMod mod) {
        return mod.getSetting("triggerbot").asBoolean() && mod.getSetting("tb_d").asBoolean();
    }

    @Override
    public CheckResult evaluate(PlayerProfile p, CheatDetectorMod mod) {
        int minHits = (int) mod.getSetting("tb_d_minhits").value;
        if (p.hits.size() < minHits)
            return CheckResult.insufficient(p.hits.size(), minHits);

        double tolerance = mod.getSetting("tb_d_tolerance").value;
        double ratioThreshold = mod.getSetting("tb_d_ratio").value;

        int perfectCount = 0;
        int totalIntervals = 0;
        Iterator<HitSample> it = p.hits.iterator();
        if (!it.hasNext())
            return CheckResult.insufficient(0, minHits);
        HitSample prev = it.next();
        while (it.hasNext()) {
            HitSample h = it.next();
            long delta = h.clientTick() - prev.clientTick();
            // A zero or negative delta, meaning the same tick or out of order, is not counted as
            // an interval but still moves prev forward.
            if (delta <= 0) { prev = h; continue; }
            totalIntervals++;
            // Delta is a whole number, so it never equals 12.5 exactly. With tolerance 0.5, both
            // 12 and 13 count as perfect; with any tolerance below 0.5, none do.
            double distFromPerfect = Math.abs(delta - PERFECT_INTERVAL_TICKS);
            if (distFromPerfect <= tolerance) perfectCount++;
            prev = h;
        }
        // n hits give at most n minus 1 intervals, so the interval minimum is one less than
        // tb_d_minhits.
        if (totalIntervals < minHits - 1)
            return CheckResult.insufficient(totalIntervals, minHits - 1);

        double ratio = (double) perfectCount / totalIntervals;
        boolean flag = ratio >= ratioThreshold;
        String evidence = String.format("perfect=%.0f%%, tol=%.1ft", ratio * 100, tolerance);
        return flag ? CheckResult.flag(mod.getSetting("tb_d_vl").value, evidence) : CheckResult.pass(evidence);
    }
}
