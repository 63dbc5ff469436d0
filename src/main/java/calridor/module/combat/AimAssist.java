package calridor.module.combat;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3532;

import calridor.module.Category;
import calridor.module.Setting;
import calridor.module.client.Targeting;
import calridor.util.RotationManager;

/**
 * Per-frame aim toward the current target (applied by the render mixin), and the shared silent
 * rotation other modules use: a requested rotation is put on the player for the movement packet
 * (pre-motion) and taken back afterwards (post-motion).
 */
public class AimAssist extends calridor.module.Module {

    private static AimAssist instance;
    private static final List<class_243> customTargets = new ArrayList<>();

    private final Random rng = new Random();
    private boolean aimLocked;
    private float silentYaw, silentPitch, savedYaw, savedPitch;
    private int silentTicks;
    private boolean silentApplied;

    public AimAssist() {
        super("AimAssist", "Pulls your aim toward the nearest target", Category.COMBAT);
        instance = this;
    }

    public static AimAssist getInstance() { return instance; }

    @Override
    protected void initSettings() {
        addSetting(new Setting("speed", "Speed", 5.0, 1.0, 10.0, 0.5, Setting.Type.SLIDER)
                .tip("How fast the aim turns (10 = instant snap)"));
        addSetting(new Setting("mode", "Mode", 0, "Normal", "Lock", "Magnetic")
                .tip("Normal: smooth pull toward the target\nLock: keep the crosshair on the target\n"
                   + "Magnetic: hold the mouse back when it moves off the target"));
        addSetting(new Setting("magstrength", "Magnet Strength", 0.5, 0.0, 1.0, 0.05, Setting.Type.SLIDER)
                .tip("Share of the mouse movement away from the target that is held back")
                .visible(this::isMagneticMode));
        addSetting(new Setting("range", "Range", 4.5, 1.0, 8.0, 0.5, Setting.Type.SLIDER)
                .tip("Max distance to aim at"));
        addSetting(new Setting("fov", "FOV", 60.0, 5.0, 180.0, 5.0, Setting.Type.SLIDER)
                .tip("Only aim at targets within this many degrees of your crosshair"));
    }

    public boolean isNormalMode() { return getSetting("mode").asInt() == 0; }
    public boolean isLockMode() { return getSetting("mode").asInt() == 1; }
    public boolean isMagneticMode() { return getSetting("mode").asInt() == 2; }

    public static void addCustomTarget(class_243 pos) { customTargets.add(pos); }
    public static void clearCustomTargets() { customTargets.clear(); }

    public void setAimLocked(boolean locked) { aimLocked = locked; }
    public boolean isAimLocked() { return aimLocked; }
    public boolean isSilentRotating() { return silentTicks > 0; }

    /** Normal mode: a share of the way to the target this frame (all of it at speed 10), as {Δyaw, Δpitch}. */
    public float[] getAim(class_310 client) {
        float speed = getSetting("speed").asFloat();
        return delta(speed >= 10f ? 1f : speed / 100f);
    }

    /** Lock mode: the whole way to the target, as {Δyaw, Δpitch}. */
    public float[] getLockAim(class_310 client) {
        return delta(1f);
    }

    /**
     * Magnetic mode: when this frame's mouse movement (from {@code preYaw/prePitch}) takes the
     * crosshair off the target, only part of it is kept. Absolute {yaw, pitch}, or null.
     */
    public float[] getMagnetic(class_310 client, float preYaw, float prePitch) {
        float[] r = aimRotation();
        if (r == null) return null;
        float yaw = mc.field_1724.method_36454(), pitch = mc.field_1724.method_36455();
        if (angleTo(yaw, pitch, r) <= angleTo(preYaw, prePitch, r)) return null;
        float keep = 1f - getSetting("magstrength").asFloat();
        return new float[]{preYaw + (yaw - preYaw) * keep, prePitch + (pitch - prePitch) * keep};
    }

    /**
     * {yaw, pitch} one humanized step from the current (silent, else real) rotation toward
     * {@code target}; the angle still left after the step goes to {@code remainingOut[0]}.
     */
    public float[] humanizedAngles(class_243 target, float speed, float[] remainingOut) {
        float yaw = silentTicks > 0 ? silentYaw : mc.field_1724.method_36454();
        float pitch = silentTicks > 0 ? silentPitch : mc.field_1724.method_36455();
        float[] r = RotationManager.getRotations(target);
        float dy = class_3532.method_15393(r[0] - yaw), dp = r[1] - pitch;
        float f = speed >= 10f ? 1f
                : class_3532.method_15363(speed / 10f, 0.05f, 1f) * (0.85f + 0.15f * rng.nextFloat());
        if (remainingOut != null && remainingOut.length > 0) remainingOut[0] = (float) Math.hypot(dy, dp) * (1f - f);
        return new float[]{yaw + dy * f, class_3532.method_15363(pitch + dp * f, -90f, 90f)};
    }

    /** Silent step toward {@code pos} at this module's speed; returns the angle left. */
    public float rotateTo(class_243 pos) {
        return snapTo(pos, true, getSetting("speed").asFloat());
    }

    /**
     * Step toward {@code pos}; silent puts the rotation on the movement packets only. That needs
     * this module's pre/post-motion hooks (enabled, or a screen open); otherwise the player turns.
     */
    public float snapTo(class_243 pos, boolean silent, float speed) {
        if (mc.field_1724 == null || pos == null) return 0f;
        float[] remaining = {0f};
        float[] r = humanizedAngles(pos, speed, remaining);
        if (silent && (isEnabled() || hasScreenOpen())) {
            silentYaw = r[0];
            silentPitch = r[1];
            silentTicks = 2;
        } else {
            mc.field_1724.method_36456(r[0]);
            mc.field_1724.method_36457(r[1]);
        }
        return remaining[0];
    }

    public void applySilentRotationPre() {
        if (silentTicks <= 0 || silentApplied || mc.field_1724 == null) return;
        savedYaw = mc.field_1724.method_36454();
        savedPitch = mc.field_1724.method_36455();
        mc.field_1724.method_36456(silentYaw);
        mc.field_1724.method_36457(silentPitch);
        silentApplied = true;
    }

    public void applySilentRotationPost() {
        if (silentApplied && mc.field_1724 != null) {
            mc.field_1724.method_36456(savedYaw);
            mc.field_1724.method_36457(savedPitch);
        }
        silentApplied = false;
        if (silentTicks > 0) silentTicks--;
    }

    @Override
    public void onPreMotion() { applySilentRotationPre(); }

    @Override
    public void onPostMotion() { applySilentRotationPost(); }

    @Override
    public void onDisable() {
        if (silentApplied) applySilentRotationPost();
        silentTicks = 0;
    }

    private float[] delta(float share) {
        float[] r = aimRotation();
        if (r == null) return null;
        return new float[]{class_3532.method_15393(r[0] - mc.field_1724.method_36454()) * share,
                (r[1] - mc.field_1724.method_36455()) * share};
    }

    /** Rotation to the aim point (target centre or custom target) nearest the crosshair within FOV. */
    private float[] aimRotation() {
        if (mc.field_1724 == null) return null;
        double range = getSetting("range").value;
        List<class_243> points = new ArrayList<>(customTargets);
        class_1309 t = Targeting.get() != null ? Targeting.get().getTarget(range) : null;
        if (t != null) points.add(t.method_5829().method_1005());
        class_243 eye = mc.field_1724.method_33571();
        float[] best = null;
        float bestAngle = getSetting("fov").asFloat();
        for (class_243 p : points) {
            if (eye.method_1022(p) > range) continue;
            float[] r = RotationManager.getRotations(p);
            float a = angleTo(mc.field_1724.method_36454(), mc.field_1724.method_36455(), r);
            if (a <= bestAngle) {
                bestAngle = a;
                best = r;
            }
        }
        return best;
    }

    private static float angleTo(float yaw, float pitch, float[] r) {
        return (float) Math.hypot(class_3532.method_15393(r[0] - yaw), r[1] - pitch);
    }
}
