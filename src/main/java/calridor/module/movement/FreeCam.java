package calridor.module.movement;

import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_3532;
import net.minecraft.class_5498;

import org.lwjgl.glfw.GLFW;

import calridor.module.Category;
import calridor.module.Module;
import calridor.module.Setting;
import calridor.module.Setting.Type;
import calridor.util.ChatUtil;
import calridor.util.Log;
import calridor.util.MovementBlocker;

/**
 * FreeCam
 *
 * Two camera behaviours, chosen by the "mode" setting:
 *
 *  - Classic - the detached, fly-anywhere camera; the real player
 *    stays put.
 *  - FPV     - a drone-style camera with momentum, smoothed turning,
 *    banked roll, a forward camera tilt, subtle shake at speed, and a
 *    speed FOV. The real player stays put as well.
 *
 * Both modes can show your own model standing where you really are
 * ("Show Player") and freeze outgoing packets ("Pause Server") while
 * detached.
 *
 * Settings:
 *   mode           - Classic / FPV
 *   speed          - Classic fly speed (b/tick)
 *   scrollspeed    - scroll-wheel sensitivity for speed (FPV: top speed)
 *   verticalspeed  - space/shift speed multiplier
 *   ignoreblocks   - fly through solid blocks
 *   sprintx        - sprint speed multiplier
 *   arrowkeys      - move with the arrow keys too
 * FPV tuning (shown only in FPV mode):
 *   fpvspeed       - top flight speed in b/s at full throttle
 *   fpvmomentum    - 0 snappy (locked to input) ↔ 1 very floaty (coasts)
 *   fpvtilt        - camera pitched down from the nose (FPV look)
 *   fpvroll        - how much A/D and the lean into turns bank the drone
 *   fpvsmooth      - 0 raw mouse ↔ higher = smoothed gliding turns
 *   fpvfov         - how much FOV grows at top speed
 *   fpvshake       - subtle camera jitter at high speed
 * Common:
 *   showplayer     - render the player model in place
 *   static         - disable FOV effects & view bobbing while detached
 *   visuality      - keep rendering the hand (Show Player off)
 *   reloadchunks   - reload terrain on enable/disable (cave culling)
 *   pause          - freeze outgoing packets while detached
 *   toggleonlog/ondamage/ondeath - auto toggle
 */
public class FreeCam extends Module {

    /**
     * Values are indices into MODE_NAMES and must stay in the same order.
     */
    public static final int MODE_CLASSIC = 0;
    public static final int MODE_FPV     = 1;
    private static final String[] MODE_NAMES = { "Classic", "FPV" };

    // Detached camera pose and motion state.

    public double camX, camY, camZ;
    public float  camYaw, camPitch;
    private double speedValue;
    private double velX, velY, velZ;
    private float  fpvRollDeg;
    private float  pendingDYaw, pendingDPitch;
    private double shakePhase;
    private float  shakePitchOffset;
    private float  smoothYawRate, smoothPitchRate;
    private float  smoothAileron;
    private boolean fpvFrame;

    // Player look-route state: while the real player stands still, their
    // mouse-look is captured and re-routed into camera steering.
    private float  lookStartYaw, lookStartPitch;
    private boolean lookCaptured;

    private long lastFrame;

    public static final String BUILD = "freecam-2026-09-26-fpv-classic-look";

    private class_5498 prevPerspective;
    private class_5498 forcedPerspective;
    private double  prevFovEffectScale;
    private boolean prevBobView;
    private float   lastHealth = -1f;
    private Object  lastDimension;

    public FreeCam() {
        super("FreeCam", "Detach the camera and fly freely through the world", Category.MOVEMENT);
    }

    @Override
    protected void initSettings() {
        addSetting(new Setting("mode", "Mode", MODE_CLASSIC, MODE_NAMES)
                .tip("Classic: the detached fly-anywhere camera.\n" +
                     "FPV: fly a drone - momentum, banking, camera tilt"));
        addSetting(new Setting("speed", "Speed", 1, 0.1, 5.0, 0.1, Type.SLIDER)
                .tip("Camera movement speed in blocks per tick"));
        addSetting(new Setting("scrollspeed", "Scroll Sensitivity", 0, 0, 2.0, 0.05, Type.SLIDER)
                .tip("Change the speed with the scroll wheel while detached (0 = off)"));
        addSetting(new Setting("verticalspeed", "Vertical Speed", 0.8, 0.1, 5.0, 0.1, Type.SLIDER)
                .tip("Vertical speed multiplier for space/shift"));
        addSetting(new Setting("ignoreblocks", "Ignore Blocks", 1, 0, 1, 1, Type.BOOLEAN)
                .tip("Fly through walls. When off the camera is pushed back out of solid blocks"));
        addSetting(new Setting("sprintx", "Sprint Multiplier", 2.0, 1.0, 5.0, 0.1, Type.SLIDER)
                .tip("How much the sprint key multiplies the speed"));
        addSetting(new Setting("arrowkeys", "Arrow Keys", 0, 0, 1, 1, Type.BOOLEAN)
                .tip("Also let the arrow keys move the camera"));

        // ── FPV tuning (only shown when Mode = FPV) ───────────────────
        addSetting(new Setting("fpvspeed", "FPV Speed", 30, 5, 100, 1, Type.SLIDER)
                .visible(() -> getSetting("mode").asInt() == MODE_FPV)
                .indent(1)
                .tip("Top speed in blocks per second at full thrust"));
        addSetting(new Setting("fpvmomentum", "Momentum", 0.5, 0, 1, 0.05, Type.SLIDER)
                .visible(() -> getSetting("mode").asInt() == MODE_FPV)
                .indent(1)
                .tip("How much the drone coasts. 0 snaps to your input like\n" +
                     "Classic; 1 keeps gliding long after you let go.\n" +
                     "The top speed stays the same across the slider"));
        addSetting(new Setting("fpvtilt", "Camera Tilt", 10, 0, 30, 1, Type.SLIDER)
                .visible(() -> getSetting("mode").asInt() == MODE_FPV)
                .indent(1)
                .tip("Degrees the camera looks down from the drone's nose,\n" +
                     "so the horizon sits low like a real FPV feed"));
        addSetting(new Setting("fpvroll", "Roll", 0.3, 0, 1, 0.05, Type.SLIDER)
                .visible(() -> getSetting("mode").asInt() == MODE_FPV)
                .indent(1)
                .tip("How much the drone banks. Mixes manual roll on A/D with\n" +
                     "the lean into mouse-Y turns - 0 flies level, 1 is full FPV"));
        addSetting(new Setting("fpvsmooth", "Turn Smoothing", 0.05, 0, 1, 0.05, Type.SLIDER)
                .visible(() -> getSetting("mode").asInt() == MODE_FPV)
                .indent(1)
                .tip("Eases the mouse look: flicks ramp up and glide out instead\n" +
                     "of snapping. Same top turn speed, just smoothed.\n" +
                     "0 = raw mouse"));
        addSetting(new Setting("fpvfov", "Speed FOV", 15, 0, 40, 1, Type.SLIDER)
                .visible(() -> getSetting("mode").asInt() == MODE_FPV)
                .indent(1)
                .tip("Extra FOV at top speed, scaled down as the drone slows.\n" +
                     "Independent of Static View, which only affects vanilla FOV effects"));
        addSetting(new Setting("fpvshake", "Speed Shake", 1, 0, 1, 1, Type.BOOLEAN)
                .visible(() -> getSetting("mode").asInt() == MODE_FPV)
                .indent(1)
                .tip("Subtle camera shiver that grows with speed"));

        // ── Shared utilities ──────────────────────────────────────────
        addSetting(new Setting("showplayer", "Show Player", 1, 0, 1, 1, Type.BOOLEAN)
                .tip("Render your own model standing where you really are,\n" +
                     "so you can see yourself from the detached camera"));
        addSetting(new Setting("static", "Static View", 1, 0, 1, 1, Type.BOOLEAN)
                .tip("Disable FOV effects and view bobbing while detached,\n" +
                     "so the detached view does not shake"));
        addSetting(new Setting("visuality", "Show Hand", 1, 0, 1, 1, Type.BOOLEAN)
                .tip("Keep rendering the first-person hand. Only applies with\n" +
                     "Show Player off, since vanilla never draws hands in third person"));
        addSetting(new Setting("reloadchunks", "Reload Chunks", 1, 0, 1, 1, Type.BOOLEAN)
                .tip("Refresh terrain on enable/disable so cave culling does not\n" +
                     "hide chunks you fly into"));
        addSetting(new Setting("pause", "Pause Server", 0, 0, 1, 1, Type.BOOLEAN)
                .tip("Freeze all outgoing packets while detached. Your body stands\n" +
                     "still and the world keeps rendering around the freecam"));
        addSetting(new Setting("toggleonlog", "Disable On Disconnect", 1, 0, 1, 1, Type.BOOLEAN)
                .tip("Turn FreeCam off when you leave the server"));
        addSetting(new Setting("toggleondamage", "Disable On Damage", 0, 0, 1, 1, Type.BOOLEAN)
                .tip("Turn FreeCam off when you take damage"));
        addSetting(new Setting("toggleondeath", "Disable On Death", 0, 0, 1, 1, Type.BOOLEAN)
                .tip("Turn FreeCam off when you die"));

        // Mode change while enabled: FPV re-seeds from the current camera
        // pose; Classic drops the FPV motion and normalizes the pitch.
        getSetting("mode").onChanged(() -> {
            // Ignored while disabled, since onEnable seeds the pose itself.
            if (!isEnabled()) return;
            lastFrame = 0L;
            if (isFpvMode()) {
                seedFpvFromCamera();
            } else {
                velX = velY = velZ = 0;
                fpvRollDeg = 0;
                // FPV pitch may have gone past ±90 through loops. It is brought back into range
                // before Classic resumes bounded pitch.
                camPitch = class_3532.method_15393(camPitch);
            }
        });
    }

    @Override
    public void onEnable() {
        // Without a player and world nothing is set up, and the previous state stays as it was.
        if (mc.field_1724 == null || mc.field_1687 == null) return;
        speedValue = getSetting("speed").asFloat();
        lastFrame  = 0L;
        lookCaptured = false;

        pendingDYaw = pendingDPitch = 0;
        velX = velY = velZ = 0;
        fpvRollDeg = 0;
        shakePhase = 0;
        shakePitchOffset = 0;
        smoothYawRate = smoothPitchRate = smoothAileron = 0f;
        fpvFrame = isFpvMode();
        camYaw   = mc.field_1724.method_36454();
        camPitch = mc.field_1724.method_36455();
        // Starts at the current render camera position rather than the player's feet, so enabling
        // does not jump the view.
        class_243 cameraPos = mc.field_1773.method_19418().method_71156();
        camX = cameraPos.field_1352;
        camY = cameraPos.field_1351;
        camZ = cameraPos.field_1350;

        // Remember the user's perspective; Show Player forces third person.
        prevPerspective  = mc.field_1690.method_31044();
        forcedPerspective = null;
        applyPerspective();

        logBuild();

        if (getSetting("static").asBoolean()) {
            // Saved before zeroing so disable can put the user's values back.
            prevFovEffectScale = mc.field_1690.method_42454().method_41753();
            prevBobView        = mc.field_1690.method_42448().method_41753();
            mc.field_1690.method_42454().method_41748(0.0);
            mc.field_1690.method_42448().method_41748(false);
        }

        if (getSetting("reloadchunks").asBoolean() && mc.field_1769 != null) {
            mc.field_1769.method_3292();
        }

        lastHealth    = mc.field_1724.method_6032();
        lastDimension = mc.field_1687.method_27983();

        MovementBlocker.register("FreeCam", MovementBlocker.INPUT);
    }

    @Override
    public void onDisable() {
        MovementBlocker.unregister("FreeCam");
        MovementBlocker.unregister("FreeCamPause");

        lookCaptured = false;
        lastFrame = 0L;
        velX = velY = velZ = 0;
        fpvRollDeg = 0;
        pendingDYaw = pendingDPitch = 0;
        smoothYawRate = smoothPitchRate = smoothAileron = 0f;
        fpvFrame = false;

        if (forcedPerspective != null) {
            if (prevPerspective != null) mc.field_1690.method_31043(prevPerspective);
            forcedPerspective = null;
        }
        prevPerspective = null;

        if (getSetting("static").asBoolean()) {
            mc.field_1690.method_42454().method_41748(prevFovEffectScale);
            mc.field_1690.method_42448().method_41748(prevBobView);
        }

        if (getSetting("reloadchunks").asBoolean() && mc.field_1769 != null) {
            mc.field_1769.method_3292();
        }
    }

    @Override
    public void onTick() {
        if (mc.field_1724 == null || mc.field_1687 == null) return;

        // Registered again every tick. The pause entry follows the setting live, so toggling Pause
        // Server mid-session takes effect on the next tick.
        MovementBlocker.register("FreeCam", MovementBlocker.INPUT);
        if (getSetting("pause").asBoolean()) {
            MovementBlocker.register("FreeCamPause", MovementBlocker.ALL);
        } else {
            MovementBlocker.unregister("FreeCamPause");
        }

        // Runs every tick, so toggling Show Player while detached applies at once, and the forced
        // perspective is restored if the user switches away.
        applyPerspective();

        if (getSetting("toggleonlog").asBoolean() && mc.method_1562() == null) {
            ChatUtilNotify("disconnected"); toggle(); return;
        }
        // A dimension change always disables, with no setting to turn this off.
        if (lastDimension != null && !lastDimension.equals(mc.field_1687.method_27983())) {
            ChatUtilNotify("changed dimension"); toggle(); return;
        }
        if (getSetting("toggleondeath").asBoolean() && mc.field_1724.method_6032() <= 0) {
            ChatUtilNotify("died"); toggle(); return;
        }
        // lastHealth of -1 is the never-read marker and is excluded from the damage check.
        if (getSetting("toggleondamage").asBoolean() && lastHealth >= 0
                && mc.field_1724.method_6032() < lastHealth) {
            ChatUtilNotify("took damage"); toggle(); return;
        }
        // Updated only after the checks pass, so healing raises the baseline for the next damage
        // comparison.
        lastHealth = mc.field_1724.method_6032();
    }

    private void ChatUtilNotify(String why) {
        if (mc.field_1724 != null)
            ChatUtil.send(mc.field_1724, "§7[§bFreeCam§7] §7Disabled (" + why + ")");
    }

    // ── per-frame update ──────────────────────────────────────────────

    /** Called once per rendered frame. Advances the camera and consumes
     *  any pending look rotation. {@code tickProgress} is accepted but
     *  unused; the camera is stepped by real elapsed time. */
    public void onFrame(float tickProgress) {
        if (mc.field_1724 == null || mc.field_1687 == null) return;

        long now = System.nanoTime();
        // A zero lastFrame marks a reset (enable, disable or mode change). The first frame after
        // it gets dt 0, so the camera does not jump by the time spent detached or disabled.
        if (lastFrame == 0L) lastFrame = now;
        float dt = (now - lastFrame) / 1_000_000_000f;
        lastFrame = now;
        // A hitch of more than a quarter second is treated as 0.25 s, which bounds how far one
        // frame can move the camera.
        dt = class_3532.method_15363(dt, 0f, 0.25f);

        fpvFrame = isFpvMode();

        // Pending deltas are taken and cleared together, so each mouse movement is applied exactly
        // once.
        float dYaw   = pendingDYaw;   pendingDYaw = 0;
        float dPitch = pendingDPitch; pendingDPitch = 0;

        if (fpvFrame) stepFpv(dt, dYaw, dPitch);
        else          stepClassic(dt, dYaw, dPitch);
    }

    // ── camera movement ───────────────────────────────────────────────

    private void stepClassic(float dt, float dYaw, float dPitch) {
        camYaw   = class_3532.method_15393(camYaw + dYaw);
        camPitch = class_3532.method_15363(camPitch + dPitch, -90f, 90f);

        // Speed is in blocks per tick, and 20 ticks per second converts it to blocks per second.
        // Example: 1.0 gives 20 b/s, or about 0.33 blocks per frame at 60 fps.
        double speed = speedValue * 20.0;
        if (mc.field_1690.field_1867.method_1434()) speed *= getSetting("sprintx").asFloat();
        double dist = speed * dt;

        boolean useArrows = getSetting("arrowkeys").asBoolean();
        boolean fwd   = mc.field_1690.field_1894.method_1434() || (useArrows && isKeyDown(GLFW_KEY_UP));
        boolean back  = mc.field_1690.field_1881.method_1434() || (useArrows && isKeyDown(GLFW_KEY_DOWN));
        boolean left  = mc.field_1690.field_1913.method_1434() || (useArrows && isKeyDown(GLFW_KEY_LEFT));
        boolean right = mc.field_1690.field_1849.method_1434() || (useArrows && isKeyDown(GLFW_KEY_RIGHT));
        float sx = movementMultiplier(left, right);
        float sz = movementMultiplier(fwd, back);
        // Scales diagonal input by 1/√2 so moving diagonally is no faster than moving straight.
        if (sz != 0.0f && sx != 0.0f) { sz *= 0.7071067f; sx *= 0.7071067f; }

        double dx = 0, dy = 0, dz = 0;
        // Degrees to radians (π/180).
        double yawRad = camYaw * 0.017453292f;
        float cos = class_3532.method_15362((float) yawRad);
        float sin = class_3532.method_15374((float) yawRad);
        if (sz != 0.0f || sx != 0.0f) {
            // Rotates the local strafe/forward input into world X/Z by the camera yaw.
            dx += sx * cos - sz * sin;
            dz += sz * cos + sx * sin;
            dx *= dist; dz *= dist;
        }

        double vert = getSetting("verticalspeed").asFloat();
        if (mc.field_1690.field_1903.method_1434())  dy += vert * dist;
        if (mc.field_1690.field_1832.method_1434()) dy -= vert * dist;

        double nx = camX + dx, ny = camY + dy, nz = camZ + dz;
        if (!getSetting("ignoreblocks").asBoolean()) {
            double[] p = { nx, ny, nz };
            clipToWorld(p);
            nx = p[0]; ny = p[1]; nz = p[2];
        }
        camX = nx; camY = ny; camZ = nz;
    }

    private void stepFpv(float dt, float dYaw, float dPitch) {
        float ys = class_3532.method_15363(getSetting("fpvsmooth").asFloat(), 0f, 1f);
        float stableYawRate;
        float lensYawDelta;
        float lensPitchDelta;

        // Smoothing off clears the stored rates, so turning smoothing back on starts from rest.
        if (ys <= 0f) {
            smoothYawRate = 0f;
            smoothPitchRate = 0f;
            // The dt guard avoids dividing by zero on the first frame after a reset.
            stableYawRate  = dt > 1e-5f ? dYaw / dt : 0f;
            lensYawDelta   = dYaw;
            lensPitchDelta = dPitch;
        } else {
            // The blend is frame-rate independent. Example: smoothing 0.05 gives tau 0.02 s, and
            // at 60 fps (dt about 0.0167) blend is about 0.57.
            float tau = ys * 0.40f;
            float blend = 1f - (float) Math.exp(-dt / tau);
            float rawYawRate   = dt > 1e-5f ? dYaw / dt : 0f;
            float rawPitchRate = dt > 1e-5f ? dPitch / dt : 0f;
            smoothYawRate   += (rawYawRate - smoothYawRate) * blend;
            smoothPitchRate += (rawPitchRate - smoothPitchRate) * blend;
            // The turn applied this frame comes from the smoothed rate, so a flick keeps turning
            // briefly after the mouse stops. The total turn over time still matches the input.
            lensYawDelta   = smoothYawRate * dt;
            lensPitchDelta = smoothPitchRate * dt;
            stableYawRate  = smoothYawRate;
        }

        // Pitch is not clamped in FPV, so the drone can fly loops.
        camYaw   = class_3532.method_15393(camYaw + lensYawDelta);
        camPitch += lensPitchDelta;

        // Nose direction from yaw and pitch; thrust is applied along it.
        double pitchRad = Math.toRadians(camPitch);
        double yawRad   = camYaw * 0.017453292f;
        // Unit nose vector. Positive pitch gives negative Y, so thrust follows where the nose
        // points, including through loops.
        double fwdX = -class_3532.method_15374((float) yawRad) * class_3532.method_15362((float) pitchRad);
        double fwdY = -class_3532.method_15374((float) pitchRad);
        double fwdZ =  class_3532.method_15362((float) yawRad) * class_3532.method_15362((float) pitchRad);

        boolean useArrows = getSetting("arrowkeys").asBoolean();
        boolean fwd   = mc.field_1690.field_1894.method_1434() || (useArrows && isKeyDown(GLFW_KEY_UP));
        boolean back  = mc.field_1690.field_1881.method_1434() || (useArrows && isKeyDown(GLFW_KEY_DOWN));
        boolean left  = mc.field_1690.field_1913.method_1434() || (useArrows && isKeyDown(GLFW_KEY_LEFT));
        boolean right = mc.field_1690.field_1849.method_1434() || (useArrows && isKeyDown(GLFW_KEY_RIGHT));
        double thrust = 0;
        if (fwd)  thrust += 1;
        if (back) thrust -= 1;
        float aileron = movementMultiplier(left, right);
        // Ease the A/D input so strafe and bank ramp in over ~0.08s.

        float aileronBlend = 1f - (float) Math.exp(-dt / 0.080f);
        smoothAileron += (aileron - smoothAileron) * aileronBlend;
        if (aileron == 0f && Math.abs(smoothAileron) < 0.01f) smoothAileron = 0f;

        double top = getSetting("fpvspeed").asFloat();
        if (mc.field_1690.field_1867.method_1434()) top *= getSetting("sprintx").asFloat();

        double momentum = class_3532.method_15363(getSetting("fpvmomentum").asFloat(), 0f, 1f);
        // Momentum maps to a time constant of 0.25 to 1.5 s. Since accel is top/tau, full thrust
        // settles near top at any momentum. Example: momentum 0.5 gives tau 0.875 s, and top 30
        // gives accel of about 34.3 b/s².
        double tau   = 0.25 + momentum * 1.25;
        double drag  = Math.exp(-dt / tau);
        double accel = top / tau;
        velX += fwdX * accel * thrust * dt;
        velY += fwdY * accel * thrust * dt;
        velZ += fwdZ * accel * thrust * dt;
        if (smoothAileron != 0f) {
            // Strafe acceleration is 70% of forward thrust.
            float strafeAccel = (float) (accel * 0.70);
            // Horizontal strafe, weakened by cos(roll) as the drone banks.
            double bc = class_3532.method_15362((float) Math.toRadians(fpvRollDeg));
            // The strafe direction matches Classic's sideways axis. It shrinks by cos(roll), so a
            // hard bank trades sideways push for the lean.
            double rx = -class_3532.method_15362((float) yawRad) * bc;
            double rz = -class_3532.method_15374((float) yawRad) * bc;
            velX -= rx * smoothAileron * strafeAccel * dt;
            velZ -= rz * smoothAileron * strafeAccel * dt;
        }
        double vert = getSetting("verticalspeed").asFloat();
        if (mc.field_1690.field_1903.method_1434())  velY += accel * vert * dt;
        if (mc.field_1690.field_1832.method_1434()) velY -= accel * vert * dt;

        // Drag after thrust keeps the top speed stable.
        velX *= drag; velY *= drag; velZ *= drag;

        // Bank: manual roll from A/D plus a lean into yaw turns that grows
        // with speed, both scaled by the Roll setting.
        float rollMix = class_3532.method_15363(getSetting("fpvroll").asFloat(), 0f, 1f);
        float targetRoll = 0f;
        if (rollMix > 0f) {
            float manual = smoothAileron * 60f;
            double speed2 = velX * velX + velY * velY + velZ * velZ;
            float coupled = dt > 1e-5f
                    ? class_3532.method_15363(-stableYawRate * ((float) Math.sqrt(speed2) / 70f), -45f, 45f)
                    : 0f;
            // The sum is scaled by the Roll setting and then capped at ±60°, so full A/D (60°)
            // plus lean never exceeds 60.
            targetRoll = class_3532.method_15363((manual + coupled) * rollMix, -60f, 60f);
        }
        // Banking in uses 0.08 s and levelling out uses 0.14 s, so the roll enters quickly and
        // recovers gently.
        float rollTau = Math.abs(targetRoll) > Math.abs(fpvRollDeg) ? 0.08f : 0.14f;
        fpvRollDeg += (targetRoll - fpvRollDeg) * (1f - (float) Math.exp(-dt / rollTau));
        // Snaps tiny residual roll to exactly 0 once the target is level.
        if (Math.abs(fpvRollDeg) < 0.01f && targetRoll == 0f) fpvRollDeg = 0f;

        double nx = camX + velX * dt;
        double ny = camY + velY * dt;
        double nz = camZ + velZ * dt;

        if (!getSetting("ignoreblocks").asBoolean()) {
            double[] p = { nx, ny, nz };
            clipToWorld(p);
            nx = p[0]; ny = p[1]; nz = p[2];
            double mx = nx - camX, my = ny - camY, mz = nz - camZ;
            double moved2 = mx * mx + my * my + mz * mz;
            // If the clip let the camera cover less than half of this frame's intended step
            // (squared lengths against 0.25), velocity is halved so it stops driving into the
            // wall. Without this, momentum keeps pushing into the surface every frame.
            if (moved2 < (velX * velX + velY * velY + velZ * velZ) * dt * dt * 0.25) {
                velX *= 0.5; velY *= 0.5; velZ *= 0.5;
            }
        }

        camX = nx; camY = ny; camZ = nz;

        double speed = Math.sqrt(velX * velX + velY * velY + velZ * velZ);
        // Here top includes the sprint multiplier, so the shake ratio is relative to the sprinting
        // top speed.
        double ratio = class_3532.method_15350(speed / top, 0.0, 1.0);
        // Shake starts above 35% of top speed. Amplitude ramps linearly to 0.06° at top, so ratio
        // 0.675 gives 0.03°. Two sines at unrelated rates keep it from looking periodic.
        if (getSetting("fpvshake").asBoolean() && ratio > 0.35) {
            shakePhase += dt * (6.0 + ratio * 30.0);
            double amp = (ratio - 0.35) / (1.0 - 0.35) * 0.06;
            shakePitchOffset = (float) ((Math.sin(shakePhase * 3.7) + Math.sin(shakePhase * 2.3) * 0.6) * amp);
        } else {
            shakePitchOffset = 0f;
        }
    }

    private static float movementMultiplier(boolean positive, boolean negative) {
        // Both pressed or neither pressed gives 0.
        return positive == negative ? 0f : positive ? 1f : -1f;
    }

    private boolean isKeyDown(int key) {
        // With no window handle every key reads as not pressed.
        long window = mc.method_22683() != null ? mc.method_22683().method_4490() : 0L;
        return window != 0L && GLFW.glfwGetKey(window, key) == GLFW.GLFW_PRESS;
    }

    private static final int GLFW_KEY_UP    = 265;
    private static final int GLFW_KEY_DOWN  = 264;
    private static final int GLFW_KEY_LEFT  = 263;
    private static final int GLFW_KEY_RIGHT = 262;

    // ── collisions ────────────────────────────────────────────────────

    private void clipToWorld(double[] pos) {
        if (mc.field_1687 == null) return;
        double nx = pos[0], ny = pos[1], nz = pos[2];
        double ox = camX,   oy = camY,   oz = camZ;
        int iters = 0;
        // Bisects toward the last free position, at most 8 times. After 8 halvings the remaining
        // offset is 1/256 of the step, and that point is used even if it is still solid.
        while (iters < 8 && isSolidAt(nx, ny, nz)) {
            nx = (nx + ox) /2.0; ny = (ny + oy) /2.0; nz = (nz + oz) /2.0;
            iters++;
        }
        pos[0] = nx; pos[1] = ny; pos[2] = nz;
    }

    private boolean isSolidAt(double x, double y, double z) {
        class_2338 bp = class_2338.method_49637(x, y, z);
        return !mc.field_1687.method_8320(bp).method_26220(mc.field_1687, bp).method_1110();
    }

    // ── perspective ───────────────────────────────────────────────────

    private void applyPerspective() {
        if (!shouldRenderPlayer()) {
            // Show Player off: give back the perspective we replaced.
            if (forcedPerspective != null) {
                if (prevPerspective != null) mc.field_1690.method_31043(prevPerspective);
                forcedPerspective = null;
            }
            return;
        }
        if (mc.field_1690.method_31044() != class_5498.field_26665) {
            mc.field_1690.method_31043(class_5498.field_26665);
        }
        // Recorded even when the perspective already matched, so disable always restores the
        // remembered one.
        forcedPerspective = class_5498.field_26665;
    }

    private void logBuild() {
        Log.info(String.format(
                "[FreeCam] build=%s mode=%s",
                BUILD, isFpvMode() ? "FPV" : "classic"));
    }

    // ── input ─────────────────────────────────────────────────────────

    /** Record the real player's current look angles so that
     *  {@link #routePlayerLook} can measure this tick's mouse movement. */
    public void capturePlayerLook() {
        if (mc.field_1724 == null) return;
        lookStartYaw   = mc.field_1724.method_36454();
        lookStartPitch = mc.field_1724.method_36455();
        lookCaptured   = true;
    }

    /** Re-route the player's mouse-look since {@link #capturePlayerLook}
     *  into camera steering and restore the real player to their earlier
     *  angles so their body stays put. No-op until
     *  {@link #capturePlayerLook} has run. */
    public void routePlayerLook() {
        if (!lookCaptured || mc.field_1724 == null) return;
        // Cleared first so each capture is routed at most once.
        lookCaptured = false;

        // Delta since the captured angles.
        float dYaw   = class_3532.method_15393(mc.field_1724.method_36454() - lookStartYaw);
        float dPitch = mc.field_1724.method_36455() - lookStartPitch;

        // With no look change the real player is left untouched.
        if (dYaw == 0f && dPitch == 0f) return;

        // Undo the look on the real player so they don't actually turn.
        mc.field_1724.method_36456(lookStartYaw);
        mc.field_1724.method_36457(lookStartPitch);

        changeLookDirection(dYaw, dPitch);
    }

    /** Mouse-look entry point: accumulate a yaw/pitch delta (degrees).
     *  Consumed on the next frame by {@link #onFrame}. */
    public void changeLookDirection(double dx, double dy) {
        // Yaw is accumulated wrapped, while pitch is summed raw. FPV pitch is unbounded for loops,
        // and Classic bounds it when stepping.
        pendingDYaw   = class_3532.method_15393(pendingDYaw + (float) dx);
        pendingDPitch += (float) dy;
    }

    // ── public accessors ──────────────────────────────────────────────

    @Override
    public boolean onMouseScroll(double vertical, double horizontal) {
        double s = getSetting("scrollspeed").asFloat();
        // Scrolls pass through (false) while disabled, with sensitivity 0, or while a screen is
        // open.
        if (!isEnabled() || s <= 0 || mc.field_1755 != null) return false;
        if (isFpvMode()) {
            Setting fs = getSetting("fpvspeed");
            // FPV scrolling edits the fpvspeed setting itself, one slider step times the
            // sensitivity per notch, kept within the slider's range.
            fs.value = class_3532.method_15350(fs.value + vertical * fs.step * s, fs.min, fs.max);
        } else {
            // Classic scrolling scales speedValue proportionally, with a floor of 0.1. Example:
            // sensitivity 1 and speed 2 give 2.5 after one notch up. It only lives until the next
            // enable, which reloads it from the setting.
            speedValue = Math.max(0.1, speedValue + vertical * 0.25 * s * speedValue);
        }
        return true;
    }

    public boolean shouldRenderPlayer() {
        Setting s = getSetting("showplayer");
        // A missing setting counts as on.
        return s == null || s.asBoolean();
    }

    /** Camera X; the tick progress is ignored. */
    public double getX(float td) { return camX; }
    public double getY(float td) { return camY; }
    public double getZ(float td) { return camZ; }
    public float  getCamYaw(float td)   { return camYaw; }

    /** Camera pitch. In FPV it is lowered by {@code fpvtilt} degrees plus
     *  the speed shake, so the horizon sits low like a real FPV camera. */
    public float getCamPitch(float td) {
        float p = camPitch;
        if (isFpvView()) p -= getSetting("fpvtilt").asFloat() + shakePitchOffset;
        // Wraps only when tilt or shake pushed the pitch outside (-180, 180].
        if (p > 180.0f || p <= -180.0f) p = class_3532.method_15393(p);
        return p;
    }

    /** Camera roll in degrees (0 in Classic). */
    public float getCamRoll(float td) {
        // Tilt, roll and speed FOV follow the mode the last frame was actually stepped in, not the
        // current setting. This keeps them consistent with the motion just applied.
        if (!isFpvView()) return 0f;
        return fpvRollDeg;
    }

    /** 0..1 speed ratio for the FPV speed-FOV, or 0 if inactive. */
    public float getFpvSpeedRatio() {
        if (!isFpvView() || mc.field_1724 == null || mc.field_1687 == null) return 0f;
        double speed = Math.sqrt(velX * velX + velY * velY + velZ * velZ);
        double top = getSetting("fpvspeed").asFloat();
        // Guards against division by zero.
        if (top <= 0) return 0f;
        return (float) class_3532.method_15350(speed / top, 0.0, 1.0);
    }

    private boolean isFpvMode() {
        Setting s = getSetting("mode");
        return s != null && s.asInt() == MODE_FPV;
    }

    /** True when the last frame was stepped in FPV mode. */
    private boolean isFpvView() {
        return fpvFrame;
    }

    /** Seed the FPV camera from the current camera position and the
     *  player's look, with zero motion. */
    private void seedFpvFromCamera() {
        class_243 cam = mc.field_1773 != null ? mc.field_1773.method_19418().method_71156() : null;
        if (cam != null) { camX = cam.field_1352; camY = cam.field_1351; camZ = cam.field_1350; }
        if (mc.field_1724 != null) {
            camYaw   = mc.field_1724.method_36454();
            camPitch = mc.field_1724.method_36455();
        }
        velX = velY = velZ = 0;
        fpvRollDeg = 0;
        shakePhase = 0;
        shakePitchOffset = 0f;
        smoothYawRate = smoothPitchRate = smoothAileron = 0f;
    }
}
