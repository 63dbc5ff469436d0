package calridor.module.visual;

import calridor.module.Category;
import calridor.module.Module;
import calridor.module.Setting;

public class TargetInfoMod extends Module {
    public TargetInfoMod() {
        super("TargetInfo", "Shows info about the crosshair target", Category.VISUAL);
    }

    @Override
    protected void initSettings() {
        addSetting(new Setting("x", "X", 4, 0, 1920, 1, Setting.Type.SLIDER).tip("Target info X position"));
        addSetting(new Setting("y", "Y", 50, 0, 1080, 1, Setting.Type.SLIDER).tip("Target info Y position"));
        // Options are indexed in order, so the default 1 selects Detailed.
        addSetting(new Setting("mode", "Mode", 1, "Simple", "Detailed", "Mini").tip("Target HUD layout mode"));
        // 3D gates the next five settings. Scale, Force Scale, Close Switch, Close Dist and Side
        // Tolerance are shown only while it is on.
        addSetting(new Setting("3d", "3D", 0, 0, 1, 1, Setting.Type.BOOLEAN).tip("Anchor HUD to target entity in world"));
        addSetting(new Setting("scale", "Scale", 1.0, 0.5, 3.0, 0.1, Setting.Type.SLIDER)
                .tip("3D size multiplier (larger = bigger when close)")
                .visible(() -> getSetting("3d").asBoolean()));
        addSetting(new Setting("forcescale", "Force Scale", 0, 0, 1, 1, Setting.Type.BOOLEAN)
                .tip("Use a fixed scale regardless of distance")
                .visible(() -> getSetting("3d").asBoolean()));
        addSetting(new Setting("closeswitch", "Close Switch", 1, 0, 1, 1, Setting.Type.BOOLEAN)
                .tip("Switch to in-hud position when target is very close")
                .visible(() -> getSetting("3d").asBoolean()));
        // Close Dist runs from 1.0 to 8.0 in steps of 0.5 with a default of 3.0, and is paired
        // with Close Switch.
        addSetting(new Setting("closedist", "Close Dist", 3.0, 1.0, 8.0, 0.5, Setting.Type.SLIDER)
                .tip("Distance threshold for close switch")
                .visible(() -> getSetting("3d").asBoolean()));
        // The dead zone is in pixels, from 5 to 150 in steps of 5.
        addSetting(new Setting("sidetolerance", "Side Tolerance", 40, 5, 150, 5, Setting.Type.SLIDER)
                .tip("Dead zone (pixels) at center before HUD flips sides")
                .visible(() -> getSetting("3d").asBoolean()));
        addSetting(new Setting("showscan", "Show Scan Target", 1, 0, 1, 1, Setting.Type.BOOLEAN).tip("Show the player being cheat-scanned instead of closest"));
        addSetting(new Setting("showscanbar", "Show Scan Bar", 1, 0, 1, 1, Setting.Type.BOOLEAN).tip("Show the cheat scan progress bar"));
        // Shown only while Show Scan Target is on. It ranges from 5 to 200 samples in steps of 5.
        addSetting(new Setting("scansamples", "Scan Samples", 20, 5, 200, 5, Setting.Type.SLIDER).tip("Target samples for scan progress bar").visible(() -> getSetting("showscan").asBoolean()));
        addSetting(new Setting("legit", "Legit", 0, 0, 1, 1, Setting.Type.BOOLEAN).tip("Only show target if visible (no wallhack)"));
        // Ranges from 0.1 to 2.0. Lower values make the damage number fall more slowly.
        addSetting(new Setting("dmgspeed", "Damage Anim Speed", 0.5, 0.1, 2.0, 0.05, Setting.Type.SLIDER).tip("Speed of the hit damage number animation (lower = slower fall)"));
    }

    /**
     * Adds nothing beyond the inherited behaviour.
     */
    @Override
    public void onEnable() {
        super.onEnable();
    }
}
