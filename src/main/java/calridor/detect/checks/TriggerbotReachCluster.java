/*
 * Flags a player whose hit distances both cluster at or past a configured reach and vary little.
 * One pass over the hits counts those past the threshold and sums distances and their squares. The
 * share and the population standard deviation then follow from those totals.
 */
package calridor.detect.checks;

import calridor.detect.CheckResult;
import calridor.detect.HitSample;
import calridor.detect.PlayerProfile;
import calridor.module.misc.CheatDetectorMod;

public class TriggerbotReachCluster extends Check {

    public TriggerbotReachCluster() { super("tb.reach", "Reach Cluster"); }

    @Override
    public String description() { return "Detects abnormally long reach distances"; }

    @Override
    public boolean enabled(CheatDetectorMod mod) {
        return mod.getSetting("triggerbot").asBoolean() && mod.getSetting("tb_a").asBoolean();
    }

    @Override
    public CheckResult evaluate(PlayerProfile p, CheatDetectorMod mod) {
        int minHits = (int) mod.getSetting("tb_a_minhits").value;
        if (p.hits.size() < minHits)
            return CheckResult.insufficient(p.hits.size(), minHits);

        double distThreshold = mod.getSetting("tb_a_dist").value;
        double ratioThreshold = mod.getSetting("tb_a_ratio").value;
        double maxStdDev = mod.getSetting("tb_a_stddev").value;

        int boundary = 0;
        double sum = 0, sumSq = 0;
        int n = 0;
        for (HitSample h : p.hits) {
            double d = h.eyeToHitbox();
            // Distances below 0 or above 8 are left out of every statistic, including n.
            if (d < 0.0 || d > 8.0) continue;
            n++;
            sum += d;
            sumSq += d * d;
            if (d >= distThreshold) boundary++;
        }
        // Checked again because the filter may drop enough samples to fall below the minimum.
        if (n < minHits)
            return CheckResult.insufficient(n, minHits);

        double ratio = (double) boundary / n;
        double mean = sum / n;
        // Variance is the mean of squares minus the squared mean; the max with zero absorbs tiny
        // negative rounding results. For example, distances 3, 3, 3 give 9 minus 9, which is 0.
        double variance = Math.max(0.0, (sumSq / n) - (mean * mean));
        double stdDev = Math.sqrt(variance);

        // Both conditions must hold, so many boundary hits with a wide spread still pass.
        boolean flag = ratio >= ratioThreshold && stdDev <= maxStdDev;
        String evidence = String.format("boundary=%d/%d (%.0f%%), need=%.0f%%, sd=%.3f",
                boundary, n, ratio * 100, ratioThreshold * 100, stdDev);
        return flag ? CheckResult.flag(mod.getSetting("tb_a_vl").value, evidence) : CheckResult.pass(evidence);
    }
}
