package calridor.module.visual;

import calridor.module.Category;
import calridor.module.Module;
import calridor.module.Setting;

/**
 * Consolidated view / rendering tweaks.
 */
public class RenderFeatures extends Module {

    public RenderFeatures() {
        super("RenderFeatures", "View and rendering tweaks", Category.VISUAL);
    }

    /**
     * Each toggle names the effect that is kept. A value of 1 leaves the effect alone and 0
     * suppresses it, so the two getters below return true only for 0.
     */
    @Override
    protected void initSettings() {
        addSetting(new Setting("bobbing", "View Bobbing", 1, 0, 1, 1, Setting.Type.BOOLEAN).tip("Disable view bobbing"));
        addSetting(new Setting("dynfov", "Dynamic FOV", 1, 0, 1, 1, Setting.Type.BOOLEAN).tip("Disable dynamic FOV changes"));
        addSetting(new Setting("hurtcam", "Hurt Cam", 1, 0, 1, 1, Setting.Type.BOOLEAN).tip("Disable hurt camera tilt"));
    }

    /** The user's View Bobbing option, captured on enable so disabling restores it instead of forcing it on. */
    private Boolean savedBobView;

    @Override
    public void onEnable() {
        if (mc.field_1690 != null)
            savedBobView = mc.field_1690.method_42448().method_41753();
    }

    @Override
    public void onDisable() {
        // Clearing after the restore makes the next enable capture a fresh value instead of
        // reusing this one.
        if (savedBobView != null && mc.field_1690 != null) {
            mc.field_1690.method_42448().method_41748(savedBobView);
            savedBobView = null;
        }
    }

    /**
     * This runs every tick, so the option is rewritten continuously. Bobbing off forces false, and
     * on restores the value captured at enable.
     */
    @Override
    public void onTick() {
        boolean on = getSetting("bobbing").asBoolean();
        if (!on) {
            mc.field_1690.method_42448().method_41748(false);
        } else if (savedBobView != null) {
            mc.field_1690.method_42448().method_41748(savedBobView);
        } else {
            mc.field_1690.method_42448().method_41748(true); // no state captured: leave bobbing on rather than off
        }
    }

    public boolean shouldCancelDynamicFov() {
        return isEnabled() && !getSetting("dynfov").asBoolean();
    }

    public boolean hideHurtCam() {
        return isEnabled() && !getSetting("hurtcam").asBoolean();
    }
}
