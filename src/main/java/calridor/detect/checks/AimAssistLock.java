/*
 * Flags a player who stays on target for at least a configured share of a recent time window. It
 * first needs enough hits and enough on-target samples, and it reports the lock percentage and
 * window length as evidence.
 */
package calridor.detect.checks;

import java.util.Iterator;

import calridor.detect.CheckResult;
import calridor.detect.PlayerProfile;
import calridor.module.misc.CheatDetectorMod;

public class AimAssistLock extends Check {

    public AimAssistLock() { super("aa.lock", "Lock"); }

    @Override
    public String description() {
        return "Detects players who aim at targets for an abnormally high percentage of time";
    }

    @Override
    public boolean enabled(CheatDetectorMod mod) {
        return mod.getSetting("aimassist").asBoolean() && mod.getSetting("aa_a").asBoolean();
    }

    @Override
    public CheckResult evaluate(PlayerProfile p, CheatDetectorMod mod) {
        int minHits = (int) mod.getSetting("aa_a_minhits").value;
        if (p.hits.size() < minHits)
            return CheckResult.insufficient(p.hits.size(), minHits);

        double ratioThreshold = mod.getSetting("aa_a_ratio").value;
        double windowSecs = mod.getSetting("aa_a_window").value;
        // Converts the window from seconds to samples at 20 per second, so a 2.5 s window needs 50
        // entries in onTargetHistory.
        int requiredTicks = (int) (windowSecs * 20.0);

        if (p.onTargetHistory.size() < requiredTicks)
            return CheckResult.insufficient(p.onTargetHistory.size(), requiredTicks);

        int onTarget = 0;
        int count = 0;
        // Walks from the newest entry backwards, so only the latest requiredTicks samples count;
        // the size check above means the loop ends with count equal to requiredTicks.
        for (Iterator<Boolean> it = p.onTargetHistory.descendingIterator(); it.hasNext() && count < requiredTicks; count++) {
            if (it.next()) onTarget++;
        }

        // For example, 42 of 50 samples on target gives 0.84, which flags when aa_a_ratio is 0.84
        // or lower.
        double ratio = (double) onTarget / count;
        boolean flag = ratio >= ratioThreshold;
        String evidence = String.format("lock=%.0f%%, win=%ds", ratio * 100, (int) windowSecs);
        return flag ? CheckResult.flag(mod.getSetting("aa_a_vl").value, evidence) : CheckResult.pass(evidence);
    }
}
