/*
 * Flags a player when most usable hits landed within a few ticks of the aim reaching the target.
 * Hits are filtered, the fast ones are counted, and their share is compared with a configured
 * ratio.
 */
package calridor.detect.checks;

import calridor.detect.CheckResult;
import calridor.detect.HitSample;
import calridor.detect.PlayerProfile;
import calridor.module.misc.CheatDetectorMod;

public class TriggerbotAimSnap extends Check {

    public TriggerbotAimSnap() { super("tb.aimsnap", "Aim Snap"); }

    @Override
    public String description() { return "Detects instant snap-to-target aim"; }

    @Override
    public boolean enabled(CheatDetectorMod mod) {
        return mod.getSetting("triggerbot").asBoolean() && mod.getSetting("tb_b").asBoolean();
    }

    @Override
    public CheckResult evaluate(PlayerProfile p, CheatDetectorMod mod) {
        int minHits = (int) mod.getSetting("tb_b_minhits").value;
        int maxTicks = (int) mod.getSetting("tb_b_maxticks").value;
        double ratioThreshold = mod.getSetting("tb_b_ratio").value;
        boolean requireMotion = mod.getSetting("tb_b_reqmove").asBoolean();

        int usable = 0, instant = 0;
        for (HitSample h : p.hits) {
            // A negative ticksOnTarget is skipped, so that sample counts as neither usable nor
            // instant.
            if (h.ticksOnTarget() < 0) continue;
            // With tb_b_reqmove on, hits against a victim who was not moving are left out.
            if (requireMotion && !h.victimMoving()) continue;
            usable++;
            if (h.ticksOnTarget() <= maxTicks) instant++;
        }
        // The minimum applies to hits left after filtering, not to the raw list size; when
        // tb_b_minhits is at least 1, it also keeps usable above zero for the division below.
        if (usable < minHits)
            return CheckResult.insufficient(usable, minHits);

        // For example, 9 of 12 usable hits at or under maxTicks gives 0.75.
        double ratio = (double) instant / usable;
        boolean flag = ratio >= ratioThreshold;
        String evidence = String.format("snap=%.0f%%, max=%.0f%%", ratio * 100, ratioThreshold * 100);
        return flag ? CheckResult.flag(mod.getSetting("tb_b_vl").value, evidence) : CheckResult.pass(evidence);
    }
}
