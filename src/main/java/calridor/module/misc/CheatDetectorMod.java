package calridor.module.misc;

import calridor.detect.ScanManager;
import calridor.module.Category;
import calridor.module.Module;
import calridor.module.Setting;

public class CheatDetectorMod extends Module {

    public CheatDetectorMod() {
        super("CheatDetector", "Analyses other players' combat patterns for cheat signatures", Category.MISC);
    }

    @Override
    protected void initSettings() {
        addSetting(new Setting("minsamples", "Min Samples", 20, 5, 200, 1, Setting.Type.SLIDER)
                .tip("Minimum number of samples required before reporting"));
        addSetting(new Setting("notify", "Notify", 1, 0, 1, 1, Setting.Type.BOOLEAN)
                .tip("Print a message when a player crosses a flag threshold"));
        addSetting(new Setting("notifycooldown", "Notify Cooldown", 10, 1, 120, 1, Setting.Type.SLIDER)
                .tip("Minimum seconds between repeat notifications for the same player")
                .visible(() -> getSetting("notify").asBoolean()));
        addSetting(new Setting("autoscan", "Auto Scan", 0, 0, 1, 1, Setting.Type.BOOLEAN)
                .tip("Automatically begin profiling any player that enters render distance"));
        addSetting(new Setting("window", "Sample Window", 60, 10, 300, 5, Setting.Type.SLIDER)
                .tip("Rolling analysis window in seconds"));
        addSetting(new Setting("vldecay", "VL Decay", 0.5, 0.0, 5.0, 0.1, Setting.Type.SLIDER)
                .tip("Violation level bled off per second while a player stops flagging"));

        addSetting(new Setting("triggerbot", "Triggerbot", 1, 0, 1, 1, Setting.Type.BOOLEAN)
                .tip("Master toggle for all triggerbot checks").indent(0));
        addSetting(new Setting("tb_a", "A: Reach Cluster", 1, 0, 1, 1, Setting.Type.BOOLEAN)
                .tip("Triggerbots fire the instant a target enters range, so hits cluster at max reach").indent(1)
                .visible(() -> tb()));
        addSetting(new Setting("tb_a_dist", "A: Min Distance", 2.8, 1.5, 4.0, 0.05, Setting.Type.SLIDER)
                .tip("A hit at or beyond this eye-to-hitbox distance counts as a boundary hit").indent(2)
                .visible(() -> tb() && getSetting("tb_a").asBoolean()));
        addSetting(new Setting("tb_a_ratio", "A: Ratio", 0.80, 0.30, 1.00, 0.01, Setting.Type.SLIDER)
                .tip("Flag when this fraction of hits are boundary hits").indent(2)
                .visible(() -> tb() && getSetting("tb_a").asBoolean()));
        addSetting(new Setting("tb_a_minhits", "A: Min Hits", 20, 5, 200, 1, Setting.Type.SLIDER)
                .tip("Never evaluate A below this many recorded hits").indent(2)
                .visible(() -> tb() && getSetting("tb_a").asBoolean()));
        addSetting(new Setting("tb_a_stddev", "A: Max Spread", 0.25, 0.05, 1.5, 0.05, Setting.Type.SLIDER)
                .tip("Also require hit-distance standard deviation below this").indent(2)
                .visible(() -> tb() && getSetting("tb_a").asBoolean()));
        addSetting(new Setting("tb_a_vl", "A: VL Weight", 3, 1, 20, 1, Setting.Type.SLIDER)
                .tip("Violation level added each time A flags").indent(2)
                .visible(() -> tb() && getSetting("tb_a").asBoolean()));

        addSetting(new Setting("tb_b", "B: Aim Snap", 0, 0, 1, 1, Setting.Type.BOOLEAN)
                .tip("[Broken] Triggerbots swing within a tick of the crosshair crossing the hitbox").indent(1)
                .visible(() -> tb()));
        addSetting(new Setting("tb_b_cone", "B: Cone", 4.0, 1.0, 20.0, 0.5, Setting.Type.SLIDER)
                .tip("Angular error (degrees) treated as 'on target'").indent(2)
                .visible(() -> tb() && getSetting("tb_b").asBoolean()));
        addSetting(new Setting("tb_b_maxticks", "B: Max Ticks", 1, 0, 10, 1, Setting.Type.SLIDER)
                .tip("Hits landing this soon after entering the cone are suspicious").indent(2)
                .visible(() -> tb() && getSetting("tb_b").asBoolean()));
        addSetting(new Setting("tb_b_ratio", "B: Ratio", 0.85, 0.30, 1.00, 0.01, Setting.Type.SLIDER)
                .tip("Flag when this fraction of hits are instant-on-entry").indent(2)
                .visible(() -> tb() && getSetting("tb_b").asBoolean()));
        addSetting(new Setting("tb_b_minhits", "B: Min Hits", 20, 5, 200, 1, Setting.Type.SLIDER)
                .tip("Never evaluate B below this many recorded hits").indent(2)
                .visible(() -> tb() && getSetting("tb_b").asBoolean()));
        addSetting(new Setting("tb_b_reqmove", "B: Require Target Motion", 1, 0, 1, 1, Setting.Type.BOOLEAN)
                .tip("Only count hits where the target was moving").indent(2)
                .visible(() -> tb() && getSetting("tb_b").asBoolean()));
        addSetting(new Setting("tb_b_vl", "B: VL Weight", 4, 1, 20, 1, Setting.Type.SLIDER)
                .tip("Violation level added each time B flags").indent(2)
                .visible(() -> tb() && getSetting("tb_b").asBoolean()));

        addSetting(new Setting("tb_c", "C: Hit Accuracy", 1, 0, 1, 1, Setting.Type.BOOLEAN)
                .tip("Flag if a player lands an abnormally high fraction of their swings").indent(1)
                .visible(() -> tb()));
        addSetting(new Setting("tb_c_ratio", "C: Ratio", 0.75, 0.30, 1.00, 0.01, Setting.Type.SLIDER)
                .tip("Flag when hit/swing ratio is at or above this threshold").indent(2)
                .visible(() -> tb() && getSetting("tb_c").asBoolean()));
        addSetting(new Setting("tb_c_min_swings", "C: Min Swings", 30, 5, 200, 1, Setting.Type.SLIDER)
                .tip("Never evaluate C below this many recorded swings").indent(2)
                .visible(() -> tb() && getSetting("tb_c").asBoolean()));
        addSetting(new Setting("tb_c_vl", "C: VL Weight", 2, 1, 20, 1, Setting.Type.SLIDER)
                .tip("Violation level added each time C flags").indent(2)
                .visible(() -> tb() && getSetting("tb_c").asBoolean()));

        addSetting(new Setting("tb_d", "D: Perfect Timing", 1, 0, 1, 1, Setting.Type.BOOLEAN)
                .tip("Flag if hits consistently land at exactly 0.625s intervals (sword attack speed)").indent(1)
                .visible(() -> tb()));
        addSetting(new Setting("tb_d_tolerance", "D: Tolerance", 1.0, 0.0, 5.0, 0.5, Setting.Type.SLIDER)
                .tip("Max deviation from 12.5 ticks (0.625s) in ticks; ±1 tick catches 12-13 tick intervals").indent(2)
                .visible(() -> tb() && getSetting("tb_d").asBoolean()));
        addSetting(new Setting("tb_d_ratio", "D: Ratio", 0.70, 0.30, 1.00, 0.01, Setting.Type.SLIDER)
                .tip("Flag when this fraction of hit intervals are at perfect timing").indent(2)
                .visible(() -> tb() && getSetting("tb_d").asBoolean()));
        addSetting(new Setting("tb_d_minhits", "D: Min Hits", 15, 5, 200, 1, Setting.Type.SLIDER)
                .tip("Never evaluate D below this many recorded hits").indent(2)
                .visible(() -> tb() && getSetting("tb_d").asBoolean()));
        addSetting(new Setting("tb_d_vl", "D: VL Weight", 3, 1, 20, 1, Setting.Type.SLIDER)
                .tip("Violation level added each time D flags").indent(2)
                .visible(() -> tb() && getSetting("tb_d").asBoolean()));

        addSetting(new Setting("aimassist", "AimAssist", 1, 0, 1, 1, Setting.Type.BOOLEAN)
                .tip("Master toggle for all aim assist detection checks").indent(0));
        addSetting(new Setting("aa_a", "A: Lock", 1, 0, 1, 1, Setting.Type.BOOLEAN)
                .tip("Detect players who aim at targets for an abnormally high percentage of time").indent(1)
                .visible(() -> aa()));
        addSetting(new Setting("aa_a_ratio", "A: Lock Ratio", 0.80, 0.30, 1.00, 0.01, Setting.Type.SLIDER)
                .tip("Flag when this fraction of observed ticks are spent aimed at a target").indent(2)
                .visible(() -> aa() && getSetting("aa_a").asBoolean()));
        addSetting(new Setting("aa_a_window", "A: Window", 30, 5, 120, 5, Setting.Type.SLIDER)
                .tip("Analysis window in seconds").indent(2)
                .visible(() -> aa() && getSetting("aa_a").asBoolean()));
        addSetting(new Setting("aa_a_minhits", "A: Min Hits", 10, 5, 200, 1, Setting.Type.SLIDER)
                .tip("Never evaluate A below this many recorded hits").indent(2)
                .visible(() -> aa() && getSetting("aa_a").asBoolean()));
        addSetting(new Setting("aa_a_vl", "A: VL Weight", 4, 1, 20, 1, Setting.Type.SLIDER)
                .tip("Violation level added each time A flags").indent(2)
                .visible(() -> aa() && getSetting("aa_a").asBoolean()));
        addSetting(new Setting("aa_flagvl", "AA: Flag At VL", 12, 1, 100, 1, Setting.Type.SLIDER)
                .tip("Total aim assist VL at which the player is reported").indent(1)
                .visible(() -> aa()));

        addSetting(new Setting("tb_debug", "Debug Hits", 0, 0, 1, 1, Setting.Type.BOOLEAN)
                .tip("Print every hit distance with A/C check progress in chat").indent(1)
                .visible(() -> tb()));
        addSetting(new Setting("tb_antifalse", "Anti-False", 1, 0, 1, 1, Setting.Type.BOOLEAN)
                .tip("Don't count swings where the target hasn't taken damage in 120 ticks (6s)").indent(1)
                .visible(() -> tb()));
        addSetting(new Setting("tb_clean", "Clean Mode", 0, 0, 1, 1, Setting.Type.BOOLEAN)
                .tip("Only show failed checks, one per line with player name").indent(1)
                .visible(() -> tb()));
        addSetting(new Setting("midclick", "Middle Click Scan", 1, 0, 1, 1, Setting.Type.BOOLEAN)
                .tip("Middle click a player to start/stop scanning them regardless of distance"));
        addSetting(new Setting("debug_samples", "Debug Samples", 1, 0, 1, 1, Setting.Type.BOOLEAN)
                .tip("Show 'player reached x samples for z' in chat"));
        addSetting(new Setting("tb_flagvl", "TB: Flag At VL", 12, 1, 100, 1, Setting.Type.SLIDER)
                .tip("Total triggerbot VL at which the player is reported").indent(1)
                .visible(() -> tb()));
    }

    @Override
    public void onTick() {
        if (!isEnabled())
            return;
        ScanManager.get().tick();
    }

    private boolean tb() { return getSetting("triggerbot").asBoolean(); }
    private boolean aa() { return getSetting("aimassist").asBoolean(); }
}
