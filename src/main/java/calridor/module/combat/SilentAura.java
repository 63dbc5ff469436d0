package calridor.module.combat;

import net.minecraft.class_1309;
import net.minecraft.class_3532;

import calridor.module.Category;
import calridor.module.Setting;
import calridor.module.client.Targeting;
import calridor.util.CameraOverriddenEntity;
import calridor.util.RotationManager;

/**
 * Turns the player toward the target each frame while the view stays free: while on, the camera
 * mixins look through the free-look camera and the mouse turns only that camera. With no target
 * the player follows the camera.
 */
public class SilentAura extends calridor.module.Module {

    private static SilentAura instance;

    public SilentAura() {
        super("SilentAura", "Aims your player at the target while your view stays free", Category.COMBAT);
        instance = this;
    }

    @Override
    protected void initSettings() {
        addSetting(new Setting("range", "Range", 4.0, 2.0, 8.0, 0.5, Setting.Type.SLIDER)
                .tip("Max distance to aim at"));
        addSetting(new Setting("speed", "Speed", 3.0, 0.5, 10.0, 0.5, Setting.Type.SLIDER)
                .tip("How fast the player turns to the target (10 = instant)"));
        addSetting(new Setting("yawlimit", "Yaw Limit", 0.0, 0.0, 360.0, 5.0, Setting.Type.SLIDER)
                .tip("How far the view may turn from where it started (0 = unlimited)"));
        addSetting(new Setting("pitchlimit", "Pitch Limit", 90.0, 0.0, 90.0, 5.0, Setting.Type.SLIDER)
                .tip("How far the view may look up or down"));
    }

    public static boolean isFreeLooking() { return instance != null && instance.isEnabled(); }

    public static float getFLYawLimit() { return instance != null ? instance.getSetting("yawlimit").asFloat() : 0f; }

    public static float getFLPitchLimit() { return instance != null ? instance.getSetting("pitchlimit").asFloat() : 90f; }

    public void applyAim() {
        if (mc.field_1724 == null) return;
        class_1309 t = Targeting.get() != null ? Targeting.get().getTarget(getSetting("range").value) : null;
        float[] goal;
        float share;
        if (t != null) {
            goal = RotationManager.getRotations(t.method_5829().method_1005());
            share = Math.min(1f, getSetting("speed").asFloat() / 10f);
        } else if (mc.field_1724 instanceof CameraOverriddenEntity cam && cam.freelook$hasAnchor()) {
            goal = new float[]{cam.freelook$getCameraYaw(), cam.freelook$getCameraPitch()};
            share = 1f;
        } else {
            return;
        }
        float yaw = mc.field_1724.method_36454(), pitch = mc.field_1724.method_36455();
        mc.field_1724.method_36456(yaw + class_3532.method_15393(goal[0] - yaw) * share);
        mc.field_1724.method_36457(pitch + (goal[1] - pitch) * share);
    }

    @Override
    public void onDisable() {
        // Hand the view's rotation back to the player so the camera doesn't jump.
        if (mc.field_1724 instanceof CameraOverriddenEntity cam && cam.freelook$hasAnchor()) {
            mc.field_1724.method_36456(cam.freelook$getCameraYaw());
            mc.field_1724.method_36457(cam.freelook$getCameraPitch());
        }
    }
}
