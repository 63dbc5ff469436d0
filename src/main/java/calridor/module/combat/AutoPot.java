package calridor.module.combat;

import java.util.Random;

import net.minecraft.class_1268;
import net.minecraft.class_1291;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1309;
import net.minecraft.class_1661;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1844;
import net.minecraft.class_243;
import net.minecraft.class_2868;
import net.minecraft.class_3532;
import net.minecraft.class_640;
import net.minecraft.class_6880;
import net.minecraft.class_9334;

import calridor.CalridorClient;
import calridor.module.Category;
import calridor.module.Setting;
import calridor.ui.NotificationRenderer;
import calridor.util.TargetManager;
import calridor.util.TimerUtil;

public class AutoPot extends calridor.module.Module {
    public static volatile boolean rotationLocked = false;
    private enum Phase { NONE, TURN_AWAY, AIM_DOWN, THROW, TURN_BACK }

    private final Random rng = new Random();
    private final TimerUtil throwTimer = new TimerUtil();
    private final TimerUtil swapBackTimer = new TimerUtil();
    private int lastSpeedThrowTick = -1;
    private int lastStrengthThrowTick = -1;
    private int cooldown;
    private int prevSlot = -1;
    private class_1268 throwHand = class_1268.field_5808;

    private Phase phase = Phase.NONE;
    private int turnTicks;
    private float originalYaw, originalPitch;
    private class_243 turnAwayPos, downPos, backPos;
    private boolean wasUsePressed;

    // Modern-page state
    private int modernPhase;          // 0 watching, 1 switch delay, 2 aim, 3 swap back
    private float prevYaw;
    private int flickSpeed;
    private AimAssist cachedAimAssist;

    public AutoPot() {
        super("AutoPot", "Intelligent potion usage", Category.COMBAT);
    }

    @Override
    protected void initSettings() {
        addSetting(new Setting("page", "Page", 0, "Classic", "Modern")
                .tip("Classic = current throw-at-feet behavior; Modern = flick-to-throw"));

        addSetting(new Setting("hp", "Min Health", 16, 0, 20, 1, Setting.Type.SLIDER)
                .tip("Fire when health is at or below this").visible(this::isClassic));
        addSetting(new Setting("fov", "Throw Pitch", 70, 10, 90, 1, Setting.Type.SLIDER)
                .tip("How far down to look when throwing (higher = steeper down)")
                .visible(this::isClassic));
        addSetting(new Setting("turnaround", "Turn Around", 1, "Off", "Auto Turn", "Only Turned")
                .tip("Off = throw straight, Auto Turn = turn away from the enemy then throw, Only Turned = only throw when you're already turned away").visible(this::isClassic));
        addSetting(new Setting("respectuse", "Respect Use", 1, 0, 1, 1, Setting.Type.BOOLEAN)
                .tip("Never throw while you're using an item or holding right click"));
        addSetting(new Setting("throw", "Throw Potion", 1, 0, 1, 1, Setting.Type.BOOLEAN)
                .tip("Throw the potion instead of drinking").visible(this::isClassic));
        addSetting(new Setting("silent", "Silent Aim", 0, 0, 1, 1, Setting.Type.BOOLEAN)
                .tip("Apply the aim on the packet only (camera doesn't move)").visible(this::isClassic));
        addSetting(new Setting("aimspeed", "Aim Speed", 10, 1, 10, 0.5, Setting.Type.SLIDER)
                .tip("How fast the aim snaps (10 = instant snap)").visible(this::isClassic));
        addSetting(new Setting("throwdelay", "Throw Delay", 150, 0, 450, 5, Setting.Type.SLIDER)
                .tip("Milliseconds between throws"));
        addSetting(new Setting("predict", "Predict", 1, 0, 1, 1, Setting.Type.BOOLEAN)
                .tip("Predict your movement (velocity + ping) so the pot lands where you'll be")
                .visible(() -> isClassic() && getSetting("throw").asBoolean()));
        addSetting(new Setting("predictticks", "Predict Ticks", 6, 1, 20, 1, Setting.Type.SLIDER)
                .tip("Estimated throw flight time in ticks")
                .visible(() -> isClassic() && getSetting("throw").asBoolean() && getSetting("predict").asBoolean()));
        addSetting(new Setting("ping", "Include Ping", 1, 0, 1, 1, Setting.Type.BOOLEAN)
                .tip("Add your ping to the prediction")
                .visible(() -> isClassic() && getSetting("throw").asBoolean() && getSetting("predict").asBoolean()));
        addSetting(new Setting("autobuff", "Auto Buff", 1, 0, 1, 1, Setting.Type.BOOLEAN)
                .tip("Automatically throw speed and strength potions when missing").visible(this::isClassic));
        addSetting(new Setting("swapback", "Swap Back", 0, 0, 1, 1, Setting.Type.BOOLEAN)
                .tip("Restore the selected hotbar slot after using").visible(this::isClassic));
        addSetting(new Setting("swapbackdelay", "Swap Back Delay", 100, 0, 500, 5, Setting.Type.SLIDER)
                .tip("Milliseconds before swapping back").visible(() -> isClassic() && getSetting("swapback").asBoolean()));
        addSetting(new Setting("cooldown", "Cooldown", 20, 0, 100, 1, Setting.Type.SLIDER)
                .tip("Ticks between potion uses"));
        addSetting(new Setting("swing", "Swing", 1, 0, 1, 1, Setting.Type.BOOLEAN)
                .tip("Swing the arm when using the potion"));

        // ---- Modern page ----
        addSetting(new Setting("mhp", "Min Health", 19, 0, 20, 1, Setting.Type.SLIDER)
                .tip("Throw when health is at/below this (high default so small losses trigger)")
                .visible(this::isModern));
        addSetting(new Setting("mangle", "Flick Angle", 100, 30, 180, 5, Setting.Type.SLIDER)
                .tip("Throw when angle to enemy exceeds this").visible(this::isModern));
        addSetting(new Setting("mflick", "Flick Speed", 12, 2, 40, 1, Setting.Type.SLIDER)
                .tip("Degrees/tick turn speed that counts as a flick").visible(this::isModern));
        addSetting(new Setting("mrequireuse", "Require Use", 0, 0, 1, 1, Setting.Type.BOOLEAN)
                .tip("Only throw while holding use/click").visible(this::isModern));
        addSetting(new Setting("msilentswitch", "Silent Switch", 1, 0, 1, 1, Setting.Type.BOOLEAN)
                .tip("Switch slots on the packet only (camera stays)").visible(this::isModern));
        addSetting(new Setting("mswitchdelay", "Switch Delay", 60, 0, 250, 5, Setting.Type.SLIDER)
                .tip("MS to wait after switching before throwing").visible(this::isModern));
        addSetting(new Setting("mswitchrand", "Switch Random", 40, 0, 100, 5, Setting.Type.SLIDER)
                .tip("Randomized extra delay added to Switch Delay").visible(this::isModern));
        addSetting(new Setting("mpitch", "Modern Pitch", 70, 10, 90, 1, Setting.Type.SLIDER)
                .tip("Silent downward pitch used for the throw").visible(() -> isModern() && getSetting("doRotate").asBoolean()));
        addSetting(new Setting("mpitchrand", "Pitch Random", 8, 0, 25, 1, Setting.Type.SLIDER)
                .tip("Random offset applied to Modern Pitch").visible(this::isModern));
        addSetting(new Setting("doRotate", "Do Rotate", 1, 0, 1, 1, Setting.Type.BOOLEAN)
                .tip("Decides if the module should pitch down to throw the pot").visible(this::isModern));
    }

    private boolean isClassic() { return (int) getSetting("page").value == 0; }
    private boolean isModern() { return (int) getSetting("page").value == 1; }

    @Override
    public void onEnable() { resetState(); }

    @Override
    public void onDisable() { resetState(); }

    private void resetState() {
        rotationLocked = false;
        phase = Phase.NONE;
        turnTicks = 0;
        originalYaw = originalPitch = 0;
        turnAwayPos = downPos = backPos = null;
        prevSlot = -1;
        cooldown = 0;
        throwHand = class_1268.field_5808;
        lastSpeedThrowTick = -1;
        lastStrengthThrowTick = -1;
        modernPhase = 0;
        prevYaw = mc.field_1724 != null ? mc.field_1724.method_36454() : 0f;
        flickSpeed = 0;
        throwTimer.reset();
        swapBackTimer.reset();
        AimAssist aa = getAimAssist();
        if (aa != null) aa.setAimLocked(false);
        wasUsePressed = mc.field_1690 != null && mc.field_1690.field_1904.method_1434();
    }

    @Override
    public void onTick() {
        if (!canUpdate()) return;

        if (isModern()) { modernTick(); return; }

        if (phase != Phase.NONE) { tickSequence(); return; }

        if (cooldown > 0) { cooldown--; return; }

        handlePotions();
    }

    private void handlePotions() {
        if (isHoldingThrowable()) return;
        if (getSetting("respectuse").asBoolean() && (mc.field_1724.method_6115() || mc.field_1690.field_1904.method_1434()))
            return;

        if (shouldUseHealthPotion()) {
            if (isPotion(mc.field_1724.method_6079(), 0)) { startSequence(-1); return; }

            int slot = findPotionSlot(0);
            if (slot != -1) { startSequence(slot); return; }
        }
        buffLogic();
    }

    // When health is low and you flick away from an enemy, throw a health pot.
    private void modernTick() {
        if (modernPhase == 0 && mc.field_1724.method_6032() > (float) getSetting("mhp").value) return;
        if (isHoldingThrowable()) return;
        if (getSetting("respectuse").asBoolean() && (mc.field_1724.method_6115() || mc.field_1690.field_1904.method_1434()))
            return;

        if (modernPhase == 0) {
            float d = class_3532.method_15393(mc.field_1724.method_36454() - prevYaw);
            flickSpeed = (flickSpeed + (int) Math.abs(d)) / 2;
            prevYaw = mc.field_1724.method_36454();

            if (flickSpeed >= (int) getSetting("mflick").value && flickedAwayEnemy()) {
                if (getSetting("mrequireuse").asBoolean() && !mc.field_1690.field_1904.method_1434()) return;
                int slot = findPotionSlot(0);
                // No hotbar potion: fall back to the off-hand one if present.
                if (slot == -1 && isPotion(mc.field_1724.method_6079(), 0)) slot = -1;
                else if (slot == -1) return;

                if (slot >= 0) {
                    if (getSetting("msilentswitch").asBoolean()) selectPotionSilent(slot);
                    else selectPotion(slot);
                    throwHand = class_1268.field_5808;
                } else {
                    throwHand = class_1268.field_5810;
                }
                modernPhase = 1;
                throwTimer.reset();
            }
            return;
        }

        if (modernPhase == 1) {
            long delay = (long) getSetting("mswitchdelay").value
                    + (long) (getSetting("mswitchrand").value * rng.nextDouble());
            if (throwTimer.hasElapsed(delay)) { modernPhase = 2; throwTimer.reset(); }
            return;
        }

        if (modernPhase == 2) {
            // Silent pitch down for the throw (packet only), hold briefly, then throw.
            rotationLocked = true;
            AimAssist aa = getAimAssist();
            if (aa != null) aa.setAimLocked(true);
            float pitch = (float) getSetting("mpitch").value
                    + (rng.nextFloat() * 2 - 1) * (float) getSetting("mpitchrand").value;
            class_243 down = pointAt(mc.field_1724.method_36454(),
                    class_3532.method_15363(pitch, 0f, 90f), 4);
            if (aa != null && getSetting("doRotate").asBoolean()) aa.snapTo(down, true, 10f);

            if (throwTimer.hasElapsed((long) getSetting("throwdelay").value)) {
                usePotion(throwHand);
                modernPhase = 3;
                swapBackTimer.reset();
            }
            return;
        }

        if (modernPhase == 3) {
            if (swapBackTimer.hasElapsed((long) getSetting("swapbackdelay").value)) {
                if (getSetting("msilentswitch").asBoolean()) restoreInventorySilent();
                else restoreInventory();
                resetState();
                cooldown = (int) getSetting("cooldown").value;
            }
        }
    }

    // Nearest valid enemy still within 24 blocks; true if you're now pointing far from them.
    private boolean flickedAwayEnemy() {
        class_1309 enemy = TargetManager.getClosest(24, TargetManager::isValid);
        if (enemy == null) return false;
        class_243 toEnemy = enemy.method_33571().method_1020(mc.field_1724.method_33571()).method_1029();
        class_243 look = mc.field_1724.method_5828(1f);
        double dot = class_3532.method_15350(toEnemy.method_1026(look), -1, 1);
        return Math.toDegrees(Math.acos(dot)) > getSetting("mangle").value;
    }

    private boolean isHoldingThrowable() {
        class_1799 main = mc.field_1724.method_6047();
        return main.method_31574(class_1802.field_8634) || main.method_31574(class_1802.field_8543)
                || main.method_31574(class_1802.field_8803) || main.method_31574(class_1802.field_8287)
                || main.method_31574(class_1802.field_8547) || main.method_31574(class_1802.field_8449)
                || main.method_31574(class_1802.field_8378);
    }

    private void buffLogic() {
        if (!getSetting("autobuff").asBoolean()) return;
        if (hasEffect(class_1294.field_5904) && hasEffect(class_1294.field_5910)) return;

        int tick = mc.field_1724.field_6012;
        if (lastSpeedThrowTick != -1 && tick <= lastSpeedThrowTick) lastSpeedThrowTick = -1;
        if (lastStrengthThrowTick != -1 && tick <= lastStrengthThrowTick) lastStrengthThrowTick = -1;

        if (!hasEffect(class_1294.field_5904) && tick > lastSpeedThrowTick) {
            if (isPotion(mc.field_1724.method_6079(), 1)) {
                startSequence(-1);
                lastSpeedThrowTick = tick;
            } else {
                int slot = findPotionSlot(1);
                if (slot != -1) {
                    startSequence(slot);
                    lastSpeedThrowTick = tick;
                }
            }
        }

        if (!hasEffect(class_1294.field_5910) && tick > lastStrengthThrowTick) {
            if (isPotion(mc.field_1724.method_6079(), 2)) {
                startSequence(-1);
                lastStrengthThrowTick = tick;
            } else {
                int slot = findPotionSlot(2);
                if (slot != -1) {
                    startSequence(slot);
                    lastStrengthThrowTick = tick;
                }
            }
        }
    }

    private boolean shouldUseHealthPotion() {
        return mc.field_1724.method_24828() && mc.field_1724.method_6032() <= (float) getSetting("hp").value;
    }

    // Decide the throw direction (enemy-relative) and start the sequence.
    // Does nothing when "Only Turned" is set and we're not already facing away.
    private void startSequence(int slot) {
        int mode = (int) getSetting("turnaround").value;
        if (mode == 2 && !isTurnedAway()) return;

        if (slot >= 0) {
            selectPotion(slot);
            throwHand = class_1268.field_5808;
        } else {
            // Off-hand potion: throw on the offhand and never switch the hotbar.
            throwHand = class_1268.field_5810;
        }
        originalYaw = mc.field_1724.method_36454();
        originalPitch = mc.field_1724.method_36455();

        float throwYaw = (mode == 1) ? awayFromEnemyYaw() : originalYaw;

        turnAwayPos = pointAt(throwYaw, originalPitch, 8);
        downPos = getSetting("predict").asBoolean()
                ? predictedFeetPos()
                : pointAt(throwYaw, getTargetPitch(), 4);
        backPos = pointAt(mode == 1 ? originalYaw : throwYaw, originalPitch, 8);
        turnTicks = 0;

        // Instant, no rotation required, no "snap back".
        if (getTargetPitch() == 0) {
            rotationLocked = false;
            AimAssist aa = getAimAssist();
            if (aa != null) aa.setAimLocked(false);
            turnAwayPos = downPos = backPos = null;
            throwTimer.reset();
            phase = Phase.THROW;
            return;
        }

        rotationLocked = true;
        AimAssist aa = getAimAssist();
        if (aa != null) aa.setAimLocked(true);
        phase = (mode == 1) ? Phase.TURN_AWAY : Phase.AIM_DOWN;
    }

    private boolean isTurnedAway() {
        class_1309 enemy = TargetManager.getClosest(24, TargetManager::isValid);
        if (enemy == null) return true;
        class_243 toEnemy = enemy.method_33571().method_1020(mc.field_1724.method_33571()).method_1029();
        class_243 look = mc.field_1724.method_5828(1f);
        double dot = class_3532.method_15350(toEnemy.method_1026(look), -1, 1);
        return Math.toDegrees(Math.acos(dot)) > 90;
    }

    private void tickSequence() {
        switch (phase) {
            case TURN_AWAY -> {
                turnTicks++;
                if (turnTo(turnAwayPos) <= 1f || turnTicks > 2) { turnTicks = 0; phase = Phase.AIM_DOWN; }
            }
            case AIM_DOWN -> {
                turnTicks++;
                class_243 aim = getSetting("predict").asBoolean() ? predictedFeetPos() : downPos;
                if (turnTo(aim) <= 1f || turnTicks > 2) { throwTimer.reset(); phase = Phase.THROW; }
            }
            case THROW -> {
                if (throwTimer.hasElapsed((long) getSetting("throwdelay").value)) {
                    usePotion(throwHand);
                    turnTicks = 0;
                    phase = Phase.TURN_BACK;
                }
            }
            case TURN_BACK -> {
                turnTicks++;
                if (turnTo(backPos) <= 1f || turnTicks > 3) {
                    restoreInventory();
                    resetState();
                    cooldown = (int) getSetting("cooldown").value;
                }
            }
            default -> {
            }
        }
    }

    // Turn toward a position (silent if configured), return leftover angle.
    private float turnTo(class_243 pos) {
        AimAssist aa = getAimAssist();
        if (aa == null || pos == null) return 0f;
        return aa.snapTo(pos, getSetting("silent").asBoolean(), getSetting("aimspeed").asFloat());
    }

    // Yaw facing AWAY from the nearest enemy (opposite their direction), with a random jitter.
    private float awayFromEnemyYaw() {
        class_1309 enemy = TargetManager.getClosest(24, TargetManager::isValid);
        float base;
        if (enemy == null) {
            base = class_3532.method_15393(mc.field_1724.method_36454() + 180f); // 180° when no target
        } else {
            double dx = mc.field_1724.method_23317() - enemy.method_23317();
            double dz = mc.field_1724.method_23321() - enemy.method_23321();
            // MC yaw: 0=+Z(south), -90=+X(east). Angle of (x,z) vector = atan2(-x, z).
            base = (float) Math.toDegrees(Math.atan2(-dx, dz));
        }

        float jitter = 20f + rng.nextFloat() * 40f; // 20-60°
        return class_3532.method_15393(base + (rng.nextBoolean() ? jitter : -jitter));
    }

    // Look direction point at a given yaw/pitch from eye position.
    private class_243 pointAt(float yaw, float pitch, double dist) {
        class_243 eye = mc.field_1724.method_33571();
        double yawR = Math.toRadians(yaw);
        double pitchR = Math.toRadians(pitch);
        return new class_243(
                eye.field_1352 - Math.cos(pitchR) * Math.sin(yawR) * dist,
                eye.field_1351 - Math.sin(pitchR) * dist,
                eye.field_1350 + Math.cos(pitchR) * Math.cos(yawR) * dist);
    }

    private float getTargetPitch() { return getSetting("fov").asFloat(); }

    private class_243 predictedFeetPos() {
        class_243 feet = new class_243(mc.field_1724.method_23317(), mc.field_1724.method_23318(), mc.field_1724.method_23321());
        class_243 vel = mc.field_1724.method_18798();
        class_243 pred = feet.method_1019(vel.method_1021(getPredictTicks()));
        return new class_243(pred.field_1352, pred.field_1351 + 0.3, pred.field_1350);
    }

    private double getPredictTicks() {
        double flight = getSetting("predictticks").value;
        if (getSetting("ping").asBoolean() && mc.method_1562() != null && mc.field_1724 != null) {
            class_640 entry = mc.method_1562().method_2871(mc.field_1724.method_5667());
            if (entry != null) flight += entry.method_2959() / 50.0;
        }
        return flight;
    }

    private void selectPotion(int slot) {
        if (getSetting("swapback").asBoolean() && prevSlot == -1)
            prevSlot = mc.field_1724.method_31548().method_67532();
        mc.field_1724.method_31548().method_61496(slot);
        swapBackTimer.reset();
    }

    // Switch slots on the packet only (Modern "Silent Switch"): the camera/selected icon
    // stays, but the server's held slot changes so the potion registers.
    private void selectPotionSilent(int slot) {
        if (getSetting("swapback").asBoolean() && prevSlot == -1)
            prevSlot = mc.field_1724.method_31548().method_67532();
        if (mc.method_1562() != null)
            mc.method_1562().method_52787(new class_2868(slot));
        else mc.field_1724.method_31548().method_61496(slot);
        swapBackTimer.reset();
    }

    private void restoreInventory() {
        if (getSetting("swapback").asBoolean() && prevSlot != -1) {
            mc.field_1724.method_31548().method_61496(prevSlot);
            prevSlot = -1;
        }
    }

    private void restoreInventorySilent() {
        if (mc.method_1562() != null) {
            mc.method_1562().method_52787(new class_2868(mc.field_1724.method_31548().method_67532()));
            prevSlot = -1;
        } else if (getSetting("swapback").asBoolean() && prevSlot != -1) {
            mc.field_1724.method_31548().method_61496(prevSlot);
            prevSlot = -1;
        }
    }

    private void usePotion(class_1268 hand) {
        if (mc.field_1724 == null || mc.field_1761 == null) return;
        mc.field_1761.method_2919(mc.field_1724, hand);
        if (getSetting("swing").asBoolean()) mc.field_1724.method_6104(class_1268.field_5808);
        NotificationRenderer.push("AutoPot", "Potted", NotificationRenderer.Type.INFO);
    }

    private boolean canUpdate() {
        return mc.field_1724 != null && mc.field_1687 != null && mc.field_1761 != null && !hasScreenOpen();
    }

    private int findPotionSlot(int want) {
        class_1661 inv = mc.field_1724.method_31548();
        int selected = inv.method_67532();
        if (matches(inv.method_5438(selected), want)) return selected;
        for (int i = 0; i < 9; i++) {
            if (i == selected) continue;
            if (matches(inv.method_5438(i), want)) return i;
        }
        return -1;
    }

    private boolean isPotion(class_1799 stack, int want) { return matches(stack, want); }

    private boolean matches(class_1799 stack, int want) {
        if (stack.method_7960()) return false;
        if (!stack.method_31574(class_1802.field_8574) && !stack.method_31574(class_1802.field_8436)) return false;
        return hasEffect(stack, want);
    }

    private boolean hasEffect(class_1799 stack, int want) {
        class_1844 contents = stack.method_58694(class_9334.field_49651);
        if (contents == null) return false;
        if (contents.comp_2378().isPresent())
            for (class_1293 effect : contents.comp_2378().get().comp_349().method_8049())
                if (matchesEffect(effect, want)) return true;
        for (class_1293 effect : contents.comp_2380())
            if (matchesEffect(effect, want)) return true;
        for (class_1293 effect : contents.method_57397())
            if (matchesEffect(effect, want)) return true;
        return false;
    }

    private boolean matchesEffect(class_1293 effect, int want) {
        class_1291 eff = effect.method_5579().comp_349();
        if (want == 0) return eff.method_5561() && eff.method_5573();
        if (want == 1) return eff == class_1294.field_5904.comp_349();
        if (want == 2) return eff == class_1294.field_5910.comp_349();
        return false;
    }

    private boolean hasEffect(class_6880<class_1291> effect) { return mc.field_1724.method_6059(effect); }

    private AimAssist getAimAssist() {
        if (cachedAimAssist == null || cachedAimAssist != CalridorClient.getInstance().getModuleManager().getModule("AimAssist"))
            cachedAimAssist = (AimAssist) CalridorClient.getInstance().getModuleManager().getModule("AimAssist");
        return cachedAimAssist;
    }
}
