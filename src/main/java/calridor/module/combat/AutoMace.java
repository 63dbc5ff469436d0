package calridor.module.combat;

import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1531;
import net.minecraft.class_1675;
import net.minecraft.class_1802;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_3532;
import net.minecraft.class_3959;
import net.minecraft.class_3966;

import calridor.CalridorClient;
import calridor.mixin.MinecraftClientAccessor;
import calridor.module.Category;
import calridor.module.Setting;
import calridor.module.misc.Focus;
import calridor.util.TargetManager;
import calridor.util.TimerUtil;

public class AutoMace extends calridor.module.Module {

    private final Random rng = new Random();

    private final TimerUtil attackTimer = new TimerUtil();
    private long nextAttackDelayMs;

    private int swappedFromSlot = -1;
    private int maceHoldTicks = 0;

    /** Suppresses movement input on impact ticks when fallcontrol is on. */
    private int inputSuppressTicks = 0;

    private AimAssist cachedAimAssist;

    public static boolean isSuppressingInput() {
        AutoMace self = instance();
        return self != null && self.isEnabled() && self.inputSuppressTicks > 0;
    }

    private static AutoMace instance() {
        CalridorClient client = CalridorClient.getInstance();
        if (client == null || client.isDestructed() || client.getModuleManager() == null) return null;
        return (AutoMace) client.getModuleManager().getModule("AutoMace");
    }

    public AutoMace() {
        super("AutoMace", "Automatically lands mace smashes at the perfect moment", Category.COMBAT);
    }

    @Override
    protected void initSettings() {
        // Mode (0=Crosshair, 1=Predictive)
        addSetting(new Setting("fall", "Fall Distance", 1.5, 0, 9, 0.1, Setting.Type.SLIDER)
                .tip("Minimum fall distance for the mace smash to trigger"));
        addSetting(new Setting("mode", "Mode", 0, "Crosshair", "Predictive")
                .tip("Crosshair: only hit what you look at. Predictive: find the best smash target in range"));
        addSetting(new Setting("range", "Range", 4.5, 1, 6, 0.1, Setting.Type.SLIDER)
                .visible(() -> (int) getSetting("mode").value == 1)
                .tip("Max distance for Predictive mode"));

        // Walls is used by Predictive target selection and by aim target selection.
        addSetting(new Setting("walls", "Through Walls", 0, 0, 1, 1, Setting.Type.BOOLEAN)
                .visible(() -> (int) getSetting("mode").value == 1)
                .tip("Ignore line of sight when picking a Predictive target"));

        addSetting(new Setting("anticheat", "Anticheat Safe", 1, 0, 1, 1, Setting.Type.BOOLEAN)
                .tip("Only attack when the cooldown is charged and the hit survives your ping"));
        addSetting(new Setting("ping", "Ping", 50, 0, 500, 10, Setting.Type.SLIDER)
                .visible(() -> getSetting("anticheat").asBoolean())
                .tip("Your network latency in ms. The charged margin is widened by this amount"));

        addSetting(new Setting("windburst", "Wind Burst Chain", 1, 0, 1, 1, Setting.Type.BOOLEAN)
                .tip("Attack when falling from a Wind Burst bounce would leave you short of the smash threshold"));

        addSetting(new Setting("fallcontrol", "Fall Control", 0, 0, 1, 1, Setting.Type.BOOLEAN)
                .tip("Stop all movement input on impact ticks so hit registration is as clean as possible"));

        addSetting(new Setting("attackassist", "Attack Assist", 0, 0, 1, 1, Setting.Type.BOOLEAN)
                .tip("Keep attacking (with swap assist) while the mace bonus is unavailable"));

        addSetting(new Setting("cpsmin", "CPS Min", 1, 0.5, 20, 0.5, Setting.Type.SLIDER)
                .visible(() -> getSetting("attackassist").asBoolean())
                .tip("Minimum attacks per second for assist attacks"));

        addSetting(new Setting("cpsmax", "CPS Max", 2, 0.5, 20, 0.5, Setting.Type.SLIDER)
                .visible(() -> getSetting("attackassist").asBoolean())
                .tip("Maximum attacks per second for assist attacks"));

        // Mace swap
        addSetting(new Setting("maceswap", "Work With Mace Swap", 0, 0, 1, 1, Setting.Type.BOOLEAN)
                .tip("Allow holding other items and auto-swap to a mace for attacks"));
        addSetting(new Setting("swapdelay", "Swap Hold", 2, 1, 10, 1, Setting.Type.SLIDER)
                .visible(() -> getSetting("maceswap").asBoolean() && getSetting("swapback").asBoolean())
                .tip("Ticks to hold the mace after the attack before swapping back"));
        addSetting(new Setting("swapback", "Swap Back", 1, 0, 1, 1, Setting.Type.BOOLEAN)
                .visible(() -> getSetting("maceswap").asBoolean())
                .tip("Swap back to the previous slot after the mace attack"));

        addSetting(new Setting("inputsim", "Input Simulation", 0, 0, 1, 1, Setting.Type.BOOLEAN)
                .tip("Simulate a real left-click instead of calling the attack directly"));

        // Rotation
        addSetting(new Setting("aim", "Auto Aim", 0, 0, 1, 1, Setting.Type.BOOLEAN)
                .tip("Silent humanized rotation toward the target via AimAssist's aim function"));
        addSetting(new Setting("aimvector", "Aim Vector", 0, "Straight", "Closest")
                .visible(() -> getSetting("aim").asBoolean())
                .tip("Straight = aim at the body center, Closest = aim at the nearest hitbox point"));
        addSetting(new Setting("priority", "Target Priority", 0, "Nearest", "FOV", "HurtTick")
                .visible(() -> getSetting("aim").asBoolean())
                .tip("How to pick the aim target among valid targets"));
        addSetting(new Setting("random", "Random", 0, 0, 1, 1, Setting.Type.BOOLEAN)
                .visible(() -> getSetting("aim").asBoolean())
                .tip("Add a random offset to the aim point"));
        addSetting(new Setting("aimrange", "Aim Range", 6.0, 1.0, 50.0, 0.1, Setting.Type.SLIDER)
                .visible(() -> getSetting("aim").asBoolean()));
        addSetting(new Setting("yawfov", "Yaw FOV", 90, 0, 360, 1, Setting.Type.SLIDER)
                .visible(() -> getSetting("aim").asBoolean()));
        addSetting(new Setting("pitchfov", "Pitch FOV", 90, 0, 180, 1, Setting.Type.SLIDER)
                .visible(() -> getSetting("aim").asBoolean()));
        addSetting(new Setting("multipoint", "Multipoint", 50, 0, 100, 1, Setting.Type.SLIDER)
                .visible(() -> getSetting("aim").asBoolean())
                .tip("How far toward the closest hitbox point to aim (0 = straight, 100 = closest)"));
    }

    // =========================================================================
    // Toggle lifecycle
    // =========================================================================

    @Override
    public void onEnable() {
        resetState();
    }

    @Override
    public void onDisable() {
        restoreSlot();
        resetState();
    }

    /** Clears all per-run state so a toggle cycle starts fresh. */
    private void resetState() {
        swappedFromSlot = -1;
        maceHoldTicks = 0;
        inputSuppressTicks = 0;
        attackTimer.reset();
        nextAttackDelayMs = 0L;
    }

    /** Swaps back to the saved slot if a swap is active. Safe to call anytime. */
    private void restoreSlot() {
        if (swappedFromSlot != -1 && mc.field_1724 != null)
            mc.field_1724.method_31548().method_61496(swappedFromSlot);
    }

    // =========================================================================
    // Main logic
    // =========================================================================

    @Override
    public void onTick() {
        if (mc.field_1724 == null || mc.field_1687 == null || mc.field_1761 == null) return;
        if (hasScreenOpen()) return;
        if (maceHoldTicks > 0) {
            maceHoldTicks--;
            if (maceHoldTicks == 0 && swappedFromSlot != -1) {
                restoreSlot();
                swappedFromSlot = -1;
            }
        }
        if (inputSuppressTicks > 0) inputSuppressTicks--;

        final class_1309 target = findTarget();
        if (target == null) return;
        if (target.method_5655() || target.method_29504() || !target.method_5805()) return;

        boolean fullyCharged = getAttackCooldownProgress() >= 0.999f;
        if (getSetting("anticheat").asBoolean()) {
            if (!willBeChargedOnImpact(fullyCharged)) return;
        }
        if (!fullyCharged && !getSetting("attackassist").asBoolean()) return;

        boolean smashOpportunity = isSmashOpportunity();
        if (!smashOpportunity && (!fullyCharged || !getSetting("attackassist").asBoolean())) return;

        if (getSetting("aim").asBoolean()) tickAim(target);

        if (!isHoldingMaceOrSwap()) return;
        if (maceHoldTicks > 0) return;
        if (!attackTimer.hasElapsed(nextAttackDelayMs)) return;

        // Movement input is held back for a few ticks; the flag is read through isSuppressingInput().
        if (getSetting("fallcontrol").asBoolean()) stopMovementInput();

        doAttack(target);
        if (getSetting("maceswap").asBoolean() && getSetting("swapback").asBoolean())
            maceHoldTicks = Math.max(1, (int) getSetting("swapdelay").value);
        else swappedFromSlot = -1;
        float cpsMin = getSetting("cpsmin").asFloat();
        float cpsMax = getSetting("cpsmax").asFloat();
        if (cpsMax < cpsMin) cpsMax = cpsMin;
        float cps = cpsMin + (cpsMax - cpsMin) * rng.nextFloat();
        nextAttackDelayMs = cps <= 0 ? 0L : (long) (1000.0 / cps);
        attackTimer.reset();
    }

    // =========================================================================
    // Target resolution
    // =========================================================================

    private class_1309 findTarget() {
        if ((int) getSetting("mode").value == 0) return getHitResultTarget();
        double range = getSetting("range").asFloat();
        class_243 eye = mc.field_1724.method_33571();
        class_243 end = eye.method_1019(mc.field_1724.method_5828(1f).method_1021(range));
        // Search box around the player's block, inflated by the full range.
        class_238 box = new class_238(mc.field_1724.method_24515()).method_1014(range);
        // The maximum distance is passed squared.
        class_3966 hit = class_1675.method_18075(mc.field_1724, eye, end, box, this::isValidPredictiveTarget, range * range);
        if (hit != null) return (class_1309) hit.method_17782();

        // No raycast hit and through-walls is enabled: pick the first target in range.
        if (!getSetting("walls").asBoolean()) return null;
        return TargetManager.getAll(range, e -> e != mc.field_1724 && e.method_5805() && !(e instanceof class_1531))
                .stream().findFirst().orElse(null);
    }

    private boolean isValidPredictiveTarget(class_1297 e) {
        if (e == mc.field_1724 || !e.method_5805() || !e.method_5863()) return false;
        if (!(e instanceof class_1309)) return false;
        if (e instanceof class_1531) return false;
        return TargetManager.isValid((class_1309) e);
    }

    /** Returns the living entity under the crosshair, or null if there is none. */
    private class_1309 getHitResultTarget() {
        if (mc.field_1765 == null || mc.field_1765.method_17783() != class_239.class_240.field_1331) return null;
        class_1297 e = ((class_3966) mc.field_1765).method_17782();
        if (!(e instanceof class_1309)) return null;
        class_1309 living = (class_1309) e;
        if (!living.method_5805() || living.method_31481() || living == mc.field_1724) return null;
        return living;
    }

    // =========================================================================
    // Attack timing and fall control
    // =========================================================================

    /** Returns the current attack charge, 0..1. 1.0 = fully charged. */
    private float getAttackCooldownProgress() {
        if (mc.field_1724 == null) return 1f;
        return mc.field_1724.method_7261(0f);
    }

    /** Returns true if our next swing will land with a full charge, accounting for ping. */
    private boolean willBeChargedOnImpact(boolean fullyChargedNow) {
        if (!fullyChargedNow) return false;

        // ping * 2 = full round-trip (server receives + client receives back)
        double rttMs = getSetting("ping").asFloat() * 2.0;
        double chargeTime = getFullChargeTime();
        if (chargeTime <= 0) return true;

        return getTicksSinceLastAttack() + (rttMs / 1000.0 * 20.0) < (chargeTime * 20.0 - 0.5);
    }

    /** Returns the attack strength delay of the held weapon. */
    private double getFullChargeTime() {
        if (mc.field_1724 == null) return 0;
        return mc.field_1724.method_7279();
    }

    /** Approximates ticks since the player's last swing (charge elapsed, in ticks). */
    private double getTicksSinceLastAttack() {
        float progress = getAttackCooldownProgress();
        double chargeTime = getFullChargeTime();
        if (chargeTime <= 0) return 0;
        return progress * chargeTime;
    }

    /**
     * True if the fall distance already passes the threshold, or, with Wind Burst Chain,
     * if the player is falling and the fall plus the remaining drop stays below threshold + 1.
     */
    private boolean isSmashOpportunity() {
        double fallDistance = mc.field_1724.field_6017;
        double threshold = getSetting("fall").asFloat();
        if (fallDistance > threshold) return true;
        if (!getSetting("windburst").asBoolean()) return false;

        // Only while actually falling.
        if (mc.field_1724.method_18798().field_1351 >= 0) return false;
        if (fallDistance <= 0) return false;

        double currentFall = fallDistance;
        double remainingDrop = distanceToGround();
        if (remainingDrop <= 0) return false;
        double totalExpected = currentFall + remainingDrop;

        return totalExpected < threshold + 1;
    }

    /** Distance straight down to the first collider, capped at 8 blocks. */
    private double distanceToGround() {
        class_243 from = mc.field_1724.method_73189();
        class_3959 ctx = new class_3959(from, from.method_1031(0, -8, 0),
                class_3959.class_3960.field_17558, class_3959.class_242.field_1348, mc.field_1724);
        class_239 hit = mc.field_1687.method_17742(ctx);
        if (hit.method_17783() == class_239.class_240.field_1333) return 8;
        return from.field_1351 - hit.method_17784().field_1351;
    }

    /** Blocks movement keys for a few ticks so the player stays still through the hit. */
    private void stopMovementInput() {
        inputSuppressTicks = 3; // read through isSuppressingInput()
    }

    // =========================================================================
    // Mace swap
    // =========================================================================

    private boolean isHoldingMaceOrSwap() {
        if (mc.field_1724.method_6047().method_31574(class_1802.field_49814)) return true;
        if (!getSetting("maceswap").asBoolean()) return false;
        if (swappedFromSlot == -1) {
            int slot = findMaceSlot();
            if (slot == -1) return false;
            swappedFromSlot = mc.field_1724.method_31548().method_67532();
            if (swappedFromSlot != slot) mc.field_1724.method_31548().method_61496(slot);
            maceHoldTicks = 0; // swap-back timer starts after the attack
        }
        return true;
    }

    private int findMaceSlot() {
        for (int i = 0; i < 9; i++)
            if (mc.field_1724.method_31548().method_5438(i).method_31574(class_1802.field_49814)) return i;
        return -1;
    }

    // =========================================================================
    // Attack
    // =========================================================================

    private void doAttack(class_1309 target) {
        class_239 originalHitResult = mc.field_1765;
        class_1297 originalTargeted = mc.field_1692;

        mc.field_1765 = new class_3966(target);
        mc.field_1692 = target;
        try {
            if (getSetting("inputsim").asBoolean()) {
                mc.field_1690.field_1886.method_23481(true);
                ((MinecraftClientAccessor) mc).invokeDoAttack();
                mc.field_1690.field_1886.method_23481(false);
            } else {
                ((MinecraftClientAccessor) mc).invokeDoAttack();
            }
        } finally {
            mc.field_1765 = originalHitResult;
            mc.field_1692 = originalTargeted;
        }
    }

    // =========================================================================
    // Rotation (delegates yaw/pitch write through AimAssist's silent pipeline)
    // =========================================================================

    private void tickAim(class_1309 attackTarget) {
        class_1309 aimTarget = selectAimTarget();
        if (aimTarget == null) aimTarget = attackTarget;
        class_243 aimPos = getAimPos(aimTarget);
        AimAssist aimAssist = getAimAssist();
        if (aimAssist != null) aimAssist.rotateTo(aimPos);
    }

    /** Uses AimAssist's public aim function so rotation stays smooth and silent. */
    private AimAssist getAimAssist() {
        if (cachedAimAssist == null || cachedAimAssist != CalridorClient.getInstance().getModuleManager().getModule("AimAssist"))
            cachedAimAssist = (AimAssist) CalridorClient.getInstance().getModuleManager().getModule("AimAssist");
        return cachedAimAssist;
    }

    private class_1309 selectAimTarget() {
        double range = getSetting("aimrange").value;
        List<class_1309> targets = TargetManager.getAll(range, e -> isTargetInFov(e) && !Focus.isEntityHidden(e));
        if (!getSetting("walls").asBoolean()) targets = targets.stream().filter(this::hasLineOfSight).collect(Collectors.toList());
        if (targets.isEmpty()) return null;
        int prio = (int) getSetting("priority").value;
        if (prio == 1) return targets.stream().min(Comparator.comparingDouble(this::getFovDelta)).orElse(null);
        if (prio == 2) return targets.stream().min(Comparator.comparingInt((class_1309 e) -> e.field_6235).thenComparingDouble(e -> mc.field_1724.method_5858(e)).thenComparingDouble(this::getFovDelta)).orElse(null);
        return targets.get(0);
    }

    private class_243 getAimPos(class_1309 target) {
        class_243 eye = mc.field_1724.method_33571();
        class_243 center = target.method_5829().method_1005();
        double dist = eye.method_1022(center);
        class_243 bodyPoint = center;
        if ((int) getSetting("aimvector").value == 1) {
            class_243 dir = center.method_1020(eye).method_1029();
            bodyPoint = target.method_5829().method_1014(-0.05).method_992(eye, eye.method_1019(dir.method_1021(dist))).orElse(center);
        }
        double multiPoint = getSetting("multipoint").value / 100.0;
        class_243 aim = center.method_1021(1.0 - multiPoint).method_1019(bodyPoint.method_1021(multiPoint));
        if (getSetting("random").asBoolean())
            aim = aim.method_1031((rng.nextDouble() - 0.5) * 0.2, (rng.nextDouble() - 0.5) * 0.2, (rng.nextDouble() - 0.5) * 0.2);
        return aim;
    }

    private boolean isTargetInFov(class_1309 entity) {
        double yawDiff = Math.abs(class_3532.method_15393(getTargetYaw(entity) - mc.field_1724.method_36454()));
        double pitchDiff = Math.abs(getTargetPitch(entity) - mc.field_1724.method_36455());
        return yawDiff <= getSetting("yawfov").value / 2.0 && pitchDiff <= getSetting("pitchfov").value / 2.0;
    }

    private double getFovDelta(class_1309 entity) {
        float yawDiff = class_3532.method_15393(getTargetYaw(entity) - mc.field_1724.method_36454());
        float pitchDiff = getTargetPitch(entity) - mc.field_1724.method_36455();
        return Math.sqrt(yawDiff * yawDiff + pitchDiff * pitchDiff);
    }

    private float getTargetYaw(class_1309 entity) {
        class_243 diff = entity.method_33571().method_1020(mc.field_1724.method_33571());
        return (float) (Math.toDegrees(Math.atan2(diff.field_1350, diff.field_1352)) - 90.0);
    }

    private float getTargetPitch(class_1309 entity) {
        class_243 diff = entity.method_33571().method_1020(mc.field_1724.method_33571());
        double horizontalDist = Math.sqrt(diff.field_1352 * diff.field_1352 + diff.field_1350 * diff.field_1350);
        return (float) -Math.toDegrees(Math.atan2(diff.field_1351, horizontalDist));
    }

    /** Returns true if the ray from the player's eyes to the target's center is unobstructed. */
    private boolean hasLineOfSight(class_1309 target) {
        class_243 eye = mc.field_1724.method_33571();
        class_243 center = target.method_5829().method_1005();
        class_3959 ctx = new class_3959(eye, center, class_3959.class_3960.field_17558, class_3959.class_242.field_1348, mc.field_1724);
        class_239 hit = mc.field_1687.method_17742(ctx);
        if (hit.method_17783() != class_239.class_240.field_1332) return true;
        return eye.method_1025(hit.method_17784()) >= eye.method_1025(center) - 0.01;
    }
}
