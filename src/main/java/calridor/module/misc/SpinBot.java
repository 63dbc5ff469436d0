package calridor.module.misc;

import java.util.Random;

import net.minecraft.class_10185;
import net.minecraft.class_2596;
import net.minecraft.class_2851;
import net.minecraft.class_3532;

import calridor.accessor.InputAccessor;
import calridor.module.Category;
import calridor.module.Setting;
import calridor.util.FastMath;

public class SpinBot extends calridor.module.Module {

    private final Random rng = new Random();

    private float angle;
    /** Tick-mode spin offset added to the real yaw, kept within +/-180. */
    private float offset;
    /** Anchor-mode continuous spin angle; getYaw snaps it to the nearest multiple of 360/N. */
    private float phase;
    private float currentSpeed, targetSpeed;
    private long lastSwitch;
    private boolean wasPaused = true;
    /** Set while fakeInputForSpin sends its own input packet so onPacketSend lets it through. */
    private boolean sendingFakeInput;
    /** Time of the last off-mode advance; the spin advances by elapsed time rather than per call. */
    private long lastAdvanceNanos;
    /** Elapsed ticks accumulated so the jitter/legit rolls happen at tick cadence, not per frame. */
    private float styleAccum;

    private float savedYaw, savedPitch;

    public SpinBot() {
        super("SpinBot", "Spins your view silently or client-side", Category.BLATANT);
    }

    @Override
    protected void initSettings() {
        addSetting(new Setting("mode", "Mode", 0, "Silent", "Client").tip("Silent = packet-only; Client = rotates your actual view"));
        addSetting(new Setting("style", "Style", 0, "Smooth", "Jitter", "Legit").tip("Smooth = gradual spin; Jitter = erratic; Legit = semi-random"));
        addSetting(new Setting("speed", "Speed", 20, 1, 60, 5, Setting.Type.SLIDER).tip("Rotation speed in degrees per tick"));
        addSetting(new Setting("pitch", "Pitch", 1, 0, 1, 1, Setting.Type.BOOLEAN).tip("Also oscillate pitch when spinning"));
        addSetting(new Setting("grim", "Grim", 0, "Off", "Anchor", "Tick").tip("Off = normal spinbot. Anchor = snap to discrete spots around the circle (AimModulo360-safe). Tick = per-tick spin relative to your look, offset wrapped to +/-180 (safe)"));
        addSetting(new Setting("anchors", "Anchors", 8, 2, 32, 1, Setting.Type.SLIDER).tip("Number of discrete spots the spin snaps through (Anchor mode)").visible(() -> (int) getSetting("grim").value == 1));
        addSetting(new Setting("pauseOnMove", "Pause on Move", 0, 0, 1, 1, Setting.Type.BOOLEAN).tip("Only spin while stationary/airborne - avoids Simulation flags while moving"));
        addSetting(new Setting("alwaysShow", "Always Show", 0, 0, 1, 1, Setting.Type.BOOLEAN).tip("Keep spinning client-side (visual only) while moving - packets stay still, no flags").visible(() -> getSetting("pauseOnMove").asBoolean()));
    }

    /** True when packet-only spinning is active. */
    public boolean isSilent() {
        return (int) getSetting("mode").value == 0;
    }

    /** True when spin affects your actual client view. */
    public boolean isClient() {
        return (int) getSetting("mode").value == 1;
    }

    /** True when pause-on-move is enabled and movement input is held. */
    private boolean isPaused() {
        if (!getSetting("pauseOnMove").asBoolean()) return false;
        if (mc.field_1724 == null || mc.field_1724.field_3913 == null) return false;
        if (mc.field_1724.field_3913 instanceof InputAccessor ia) {
            var mv = ia.getMovementVector();
            if (mv == null) return false;
            return mv.field_1343 != 0 || mv.field_1342 != 0;
        }
        return false;
    }

    /** True while "Always Show" keeps the yaw spinning even though pause-on-move is active. */
    private boolean alwaysShow() {
        return getSetting("alwaysShow").asBoolean();
    }

    // drifts the spin speed towards a randomly re-picked target around the base speed
    private void updateSpeed() {
        float base = getSetting("speed").asFloat();
        long now = System.currentTimeMillis();
        if (now - lastSwitch > 500 + rng.nextInt(1000)) {
            targetSpeed = base + (rng.nextFloat() - 0.5f) * 10f;
            lastSwitch = now;
        }
        currentSpeed += (targetSpeed - currentSpeed) * 0.1f;
        if (Math.abs(targetSpeed - currentSpeed) < 0.5f)
            currentSpeed = targetSpeed;
    }

    @Override
    public void onTick() {
        if (!isEnabled() || mc.field_1724 == null) return;
        int grim = (int) getSetting("grim").value;
        updateSpeed();
        boolean paused = isPaused();
        if (paused && !alwaysShow()) {
            wasPaused = true;
            return;
        }
        // resuming after a pause (or first tick after enabling): reset the spin state
        if (wasPaused) {
            wasPaused = false;
            offset = 0f;
            phase = 0f;
            lastAdvanceNanos = System.nanoTime();
            styleAccum = 0f;
            // off mode spins from an absolute angle, so re-anchor it to the real look
            if (grim == 0) angle = mc.field_1724.method_36454();
        }

        if (grim == 1) { // Anchor: advance phase by at least one grid step, snapped in getYaw
            phase += Math.max(currentSpeed, anchorStep());
        } else if (grim == 2) { // Tick: per-tick spin relative to the real yaw, offset wrapped to +/-180
            offset += currentSpeed;
            offset = wrap180(offset);
        }
        // off mode: angle advances in advanceOff(), driven by elapsed time from getYaw()
    }

    /** Advance the off-mode spin by the time elapsed since the last advance, measured in 50ms ticks. */
    private void advanceOff() {
        long now = System.nanoTime();
        float dtTicks = (now - lastAdvanceNanos) / 50_000_000f; // 50ms tick
        lastAdvanceNanos = now;
        if (dtTicks <= 0f || dtTicks > 20f) return; // no elapsed time or a hitch >1s: just re-sync
        int style = (int) getSetting("style").value;
        if (style == 0) {
            angle += currentSpeed * dtTicks;
        } else if (style == 1) {
            // at most one random jump roll once a tick has accumulated
            styleAccum += dtTicks;
            if (styleAccum >= 1f) {
                styleAccum = 0f;
                if (rng.nextInt(3) == 0) angle = rng.nextFloat() * 360f;
            }
        } else {
            angle += currentSpeed * 0.3f * dtTicks;
            styleAccum += dtTicks;
            if (styleAccum >= 1f) {
                styleAccum = 0f;
                if (rng.nextInt(60) == 0) angle += (rng.nextFloat() - 0.5f) * 20f;
            }
        }
        if (angle > 360f) angle -= 360f;
        else if (angle < 0f) angle += 360f;
    }

    /** Degrees between discrete spots in Anchor mode. */
    private float anchorStep() {
        int n = Math.max(2, (int) getSetting("anchors").value);
        return 360f / n;
    }

    private static float wrap180(float v) {
        float w = v % 360f;
        if (w > 180f) w -= 360f;
        else if (w < -180f) w += 360f;
        return w;
    }

    @Override
    public void onPreMotion() {
        if (mc.field_1724 == null) return;
        if (isClient()) { // the view itself spins, and is not put back after the packet
            mc.field_1724.method_36456(getYaw(mc.field_1724.method_36454()));
            mc.field_1724.method_36457(getPitch());
            return;
        }
        if (!isSilent()) return;

        savedYaw = mc.field_1724.method_36454();
        savedPitch = mc.field_1724.method_36455();

        if (!isPaused()) {
            mc.field_1724.method_36456(getYaw(savedYaw));
            mc.field_1724.method_36457(savedPitch);
            fakeInputForSpin();
        }
    }

    /**
     * In Anchor/Tick mode, sends a player input packet with the held movement keys rotated by the
     * difference between the spun yaw and the real yaw.
     */
    private void fakeInputForSpin() {
        if ((int) getSetting("grim").value == 0) return;
        if (mc.field_1724 == null || mc.field_1724.field_3944 == null || mc.field_1724.field_3913 == null) return;
        if (!(mc.field_1724.field_3913 instanceof InputAccessor ia)) return;
        var real = ia.getPlayerInput();
        if (real == null) return;

        float delta = class_3532.method_15393(mc.field_1724.method_36454() - savedYaw);
        if (Math.abs(delta) < 0.5f) return; // negligible rotation: keep the real input
        class_10185 rotated = rotateInput(real, delta);
        if (rotated.equals(real)) return;  // rotation leaves the key set unchanged
        sendingFakeInput = true;
        try {
            mc.field_1724.field_3944.method_52787(new class_2851(rotated));
        } finally {
            sendingFakeInput = false;
        }
    }

    /** Rotates the held forward/back/left/right keys by the given degrees, snapped to the 45-degree key directions. */
    private static class_10185 rotateInput(class_10185 in, float deltaDegrees) {
        boolean f = in.comp_3159(), b = in.comp_3160(), l = in.comp_3161(), r = in.comp_3162();
        float strafe = (l ? 1f : 0f) - (r ? 1f : 0f);
        float forward = (f ? 1f : 0f) - (b ? 1f : 0f);
        if (strafe == 0f && forward == 0f) return in;
        float angle = (float) Math.toDegrees(Math.atan2(strafe, forward)) + deltaDegrees;
        int bin = Math.floorMod((int) Math.round(angle / 45.0), 8);
        boolean nf = bin == 0 || bin == 1 || bin == 7;
        boolean nb = bin == 3 || bin == 4 || bin == 5;
        boolean nl = bin == 1 || bin == 2 || bin == 3;
        boolean nr = bin == 5 || bin == 6 || bin == 7;
        if (nf == f && nb == b && nl == l && nr == r) return in;
        return new class_10185(nf, nb, nl, nr, in.comp_3163(), in.comp_3164(), in.comp_3165());
    }

    @Override
    public void onPostMotion() {
        if (mc.field_1724 == null || !isSilent()) return;
        // Always revert to the real rotation.
        mc.field_1724.method_36456(savedYaw);
        mc.field_1724.method_36457(savedPitch);
    }

    /**
     * In silent Anchor/Tick mode, cancels the vanilla player input packet while movement keys are
     * held and the spun yaw differs from the real yaw; fakeInputForSpin sends the rotated one instead.
     */
    @Override
    public boolean onPacketSend(class_2596<?> packet) {
        if (!isEnabled() || mc.field_1724 == null) return false;
        if (!isSilent()) return false;
        if (sendingFakeInput) return false;   // let our own rotated input packet out
        if (!(packet instanceof class_2851)) return false; // player input packets only
        if ((int) getSetting("grim").value == 0) return false; // off mode sends no fake input
        if (isPaused()) return false;
        if (mc.field_1724.field_3913 instanceof InputAccessor ia) {
            class_10185 real = ia.getPlayerInput();
            if (real == null) return false;
            if (!real.comp_3159() && !real.comp_3160() && !real.comp_3161() && !real.comp_3162()) return false;
        } else {
            return false;
        }
        float delta = class_3532.method_15393(getYaw(mc.field_1724.method_36454()) - mc.field_1724.method_36454());
        return Math.abs(delta) >= 0.5f;
    }

    public float getYaw(float current) {
        if (!isEnabled()) return current;
        if (isPaused() && !alwaysShow()) return current;
        int grim = (int) getSetting("grim").value;
        if (grim == 0) advanceOff();
        if (grim == 1) {
            float step = anchorStep();
            float gridOffset = Math.round(phase / step) * step;        // nearest spot on the 360/N circle
            return class_3532.method_15393(current + gridOffset);
        }
        if (grim == 2) {
            // Tick mode: real yaw plus the wrapped per-tick spin offset
            return class_3532.method_15393(current + offset);
        }
        return class_3532.method_15393(angle);                         // Off mode: absolute spin angle
    }

    public float getPitch() {
        if (isPaused() && !alwaysShow()) return mc.field_1724 != null ? mc.field_1724.method_36455() : 90f;
        if (!getSetting("pitch").asBoolean()) return 90f;

        float t = System.currentTimeMillis() / 1000f;
        float oscillation = (float) FastMath.sin(t * 1.3f) * 7f;
        return 82f + oscillation;
    }

    @Override
    public void onEnable() {
        angle = mc.field_1724 != null ? mc.field_1724.method_36454() : 0f;
        offset = 0f;
        phase = 0f;
        wasPaused = true;
        currentSpeed = getSetting("speed").asFloat();
        targetSpeed = currentSpeed;
        lastSwitch = System.currentTimeMillis();
        lastAdvanceNanos = System.nanoTime();
        styleAccum = 0f;
    }

    @Override
    public void onDisable() {
        angle = 0f;
    }
}
