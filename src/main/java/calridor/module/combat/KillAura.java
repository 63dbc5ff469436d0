package calridor.module.combat;

import net.minecraft.class_1268;
import net.minecraft.class_1309;

import calridor.module.Category;
import calridor.module.Setting;
import calridor.module.client.Targeting;
import calridor.util.RotationManager;

/**
 * Attacks the target in range once the attack cooldown is charged. The rotation to the target is
 * put on the movement packet (pre-motion), the hit follows it (post-motion), then the view is
 * given back.
 */
public class KillAura extends calridor.module.Module {

    private class_1309 target;
    private float[] rotation;
    private float savedYaw, savedPitch;
    private boolean rotated;

    public KillAura() {
        super("KillAura", "Attacks enemies around you, turning to them server-side", Category.COMBAT);
    }

    @Override
    protected void initSettings() {
        addSetting(new Setting("range", "Range", 3.5, 2.0, 6.0, 0.1, Setting.Type.SLIDER)
                .tip("Max distance to attack"));
        addSetting(new Setting("cooldown", "Cooldown", 0.9, 0.0, 1.0, 0.05, Setting.Type.SLIDER)
                .tip("Attack once the attack cooldown is this full"));
    }

    public boolean hasTarget() { return target != null; }

    /** {yaw, pitch} sent to the server for the current target, or null. */
    public float[] getTargetRotation() { return rotation; }

    @Override
    public void onTick() {
        Targeting tg = Targeting.get();
        target = mc.field_1724 != null && tg != null ? tg.getTarget(getSetting("range").value) : null;
        rotation = target != null ? RotationManager.getRotations(target.method_5829().method_1005()) : null;
    }

    @Override
    public void onPreMotion() {
        if (rotation == null || mc.field_1724 == null) return;
        savedYaw = mc.field_1724.method_36454();
        savedPitch = mc.field_1724.method_36455();
        mc.field_1724.method_36456(rotation[0]);
        mc.field_1724.method_36457(rotation[1]);
        rotated = true;
    }

    @Override
    public void onPostMotion() {
        if (mc.field_1724 == null) return;
        if (target != null && mc.field_1761 != null && target.method_5805()
                && mc.field_1724.method_5739(target) <= getSetting("range").value
                && mc.field_1724.method_7261(0.0f) >= getSetting("cooldown").asFloat()) {
            mc.field_1761.method_2918(mc.field_1724, target);
            mc.field_1724.method_6104(class_1268.field_5808);
        }
        restore();
    }

    @Override
    public void onDisable() {
        restore();
        target = null;
        rotation = null;
    }

    private void restore() {
        if (rotated && mc.field_1724 != null) {
            mc.field_1724.method_36456(savedYaw);
            mc.field_1724.method_36457(savedPitch);
        }
        rotated = false;
    }
}
