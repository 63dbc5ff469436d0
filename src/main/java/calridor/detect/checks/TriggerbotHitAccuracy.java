/*
 * Flags a player whose attributed hits make up at least a configured share of their swings, once
 * enough swings are recorded.
 */
package calridor.detect.checks;

import calridor.detect.CheckResult;
import calridor.detect.PlayerProfile;
import calridor.module.misc.CheatDetectorMod;

public class TriggerbotHitAccuracy extends Check {

    public TriggerbotHitAccuracy() { super("tb.hitacc", "Hit Accuracy"); }

    @Override
    public String description() { return "Detects abnormally high hit rates"; }

    @Override
    public boolean enabled(CheatDetectorMod mod) {
        return mod.getSetting("triggerbot").asBoolean() && mod.getSetting("tb_c").asBoolean();
    }

    @Override
    public CheckResult evaluate(PlayerProfile p, CheatDetectorMod mod) {
        int minSwings = (int) mod.getSetting("tb_c_min_swings").value;
        if (p.swings < minSwings)
            return CheckResult.insufficient(p.swings, minSwings);

        double ratioThreshold = mod.getSetting("tb_c_ratio").value;
        // Divides by swings, which the check above keeps at or above tb_c_min_swings; for example,
        // 27 attributed hits over 30 swings gives 0.9.
        double ratio = (double) p.attributedHits / p.swings;

        String evidence = String.format("hits=%.0f%%, max=%.0f%%", ratio * 100, ratioThreshold * 100);
        return ratio >= ratioThreshold
                ? CheckResult.flag(mod.getSetting("tb_c_vl").value, evidence)
                : CheckResult.pass(evidence);
    }
}
