package calridor.module.combat;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Optional;
import java.util.Random;

import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1743;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3966;

import calridor.CalridorClient;
import calridor.mixin.MinecraftClientAccessor;
import calridor.module.Category;
import calridor.module.Setting;
import calridor.module.misc.AntiBot;
import calridor.util.ActionManager;
import calridor.util.ChatUtil;
import calridor.util.IgnoreManager;
import calridor.util.ShieldUtil;

public class TriggerBot extends calridor.module.Module {
    private int preAttackTicks = -1;

    public static class_243 debugTargetPos;
    public static double debugTargetDist;
    public static boolean hasDebugTarget;
    private int ticksInAir = 0;

    private static final float windupThreshold = 0.92F;
    private AntiBot cachedAntiBot;
    private final Random rng = new Random();

    private final Deque<Integer> antiComboHitTicks = new ArrayDeque<>();

    private int antiComboAirTicks;
    private int antiComboPeriodTicks;
    private boolean antiComboActive;

    private int waitingShieldTarget = -1;
    private int shieldReactTicks = 0;

    private static final int SHIELD_DISABLE_TICKS = 100;
    private int disabledTargetId = -1;
    private int disabledUntilAge = -1;

    private int axeBreakTargetId = -1;
    private int axeSwitchTicks = 0;
    private int axeSwitchBackTicks = 0;
    private int prevAxeSlot = -1;

    public TriggerBot() {
        super("TriggerBot", "Fires the moment your crosshair touches an enemy", Category.COMBAT);
    }

    @Override
    protected void initSettings() {
        addSetting(new Setting("mindelay", "Min Delay", 1.0, 0, 9, 1, Setting.Type.SLIDER)
                .tip("Minimum ticks to wait between hits"));
        addSetting(new Setting("maxdelay", "Max Delay", 3.0, 0, 9, 1, Setting.Type.SLIDER)
                .tip("Maximum ticks to wait between hits"));
        addSetting(new Setting("gcd", "GCD Gate", 1.0, 0, 1, 1, Setting.Type.BOOLEAN)
                .tip("Only trigger when attack cooldown is above 92%"));
        addSetting(new Setting("crits", "Crits", 1.0, 0, 1, 1, Setting.Type.BOOLEAN)
                .tip("Only attack while falling for critical hits"));
        addSetting(new Setting("critfail", "Crit Fail", 0, 0, 100, 1, Setting.Type.SLIDER)
                .tip("% chance to skip crit and hit normally instead")
                .visible(() -> getSetting("crits").asBoolean()));
        addSetting(new Setting("minfall", "Min Fall", 0.001, 0.001, 0.5, 0.001, Setting.Type.SLIDER)
                .tip("Min fall distance for crits to hit")
                .visible(() -> getSetting("crits").asBoolean()));
        addSetting(new Setting("critstick", "Crits Short Tick", 3, 0, 10, 1, Setting.Type.SLIDER)
                .tip("If in air for less than these ticks, will return early in the crits check to hit now to prevent being comboed."));
        addSetting(new Setting("allowair", "Allow Air", 1.0, 0, 1, 1, Setting.Type.BOOLEAN)
                .tip("If disabled, will only attack on ground"));
        addSetting(new Setting("weaponsonly", "Require Weapon", 1.0, 0, 1, 1, Setting.Type.BOOLEAN)
                .tip("If enabled, triggerbot will only attack if you're holding a weapon"));
        addSetting(new Setting("comboswingmode", "Miss Mode", 0, "Static", "Dynamic")
                .tip("Dynamic makes combo swing's % to miss chance higher if winning, and lower if loosing"));
        addSetting(new Setting("comboswing", "Combo Swing", 30, 0, 100, 1, Setting.Type.SLIDER)
                .tip("% chance to swing at air during a combo when target is out of range"));
        addSetting(new Setting("swingmod", "Winning Swing", 20, 0, 80, 1, Setting.Type.SLIDER)
                .tip("When winning, this % chance to swing at air will be used")
                .visible(() -> (int) getSetting("comboswingmode").value == 1 && getSetting("comboswing").value > 0));
        addSetting(new Setting("range", "Range", 4.0, 2, 6, 0.1, Setting.Type.SLIDER)
                .tip("Max distance to attack (overrides Reach module)")
                .visible(() -> getSetting("comboswing").value > 0 || getSetting("anticombo").asBoolean()));
        addSetting(new Setting("render", "Reach Debug", 0.0, 0, 1, 1, Setting.Type.BOOLEAN)
                .tip("Show raycast target with a tracer line")
                .visible(() -> false));
        addSetting(new Setting("damageticks", "Damage Ticks", 20, 0, 100, 1, Setting.Type.SLIDER)
                .tip("Will only use combo swing when you were damaged in the last x ticks")
                .visible(() -> getSetting("comboswing").value > 0));
        addSetting(new Setting("anticombo", "Anti-Combo", 0.0, 0, 1, 1, Setting.Type.BOOLEAN)
                .tip("When being comboed, swing at the nearest target with sword delay to look legit"));
        addSetting(new Setting("anticombohits", "AC: Hits", 2, 1, 10, 1, Setting.Type.SLIDER)
                .tip("Hits taken in window to activate")
                .visible(() -> getSetting("anticombo").asBoolean()));
        addSetting(new Setting("anticomboair", "AC: Air %", 90, 50, 100, 5, Setting.Type.SLIDER)
                .tip("% of time in air to activate")
                .visible(() -> getSetting("anticombo").asBoolean()));
        addSetting(new Setting("anticombowindow", "AC: Window", 40, 10, 200, 1, Setting.Type.SLIDER)
                .tip("Tick window to evaluate")
                .visible(() -> getSetting("anticombo").asBoolean()));
        addSetting(new Setting("shieldmode", "Shield Detect", 0, "Facing", "Any")
                .tip("Facing: only treat a shield as blocking when it points at you\nAny: any shield use counts as blocking"));
        addSetting(new Setting("respectshield", "Respect Shield", 1.0, 0, 1, 1, Setting.Type.BOOLEAN)
                .tip("Don't hit enemies blocking with a shield; react with a randomized delay when they stop"));
        addSetting(new Setting("respectownshield", "Respect Own Shield", 1.0, 0, 1, 1, Setting.Type.BOOLEAN)
                .tip("Don't hit eneimies while we are blocking with a shield"));
        addSetting(new Setting("respectuse", "Respect Item Use", 1.0, 0, 1, 1, Setting.Type.BOOLEAN)
                .tip("Don't attack while you are eating, drinking, blocking, bowing or throwing"));
        addSetting(new Setting("respectusemode", "Detect", 0, "Using", "Using + Key", "Throwable")
                .tip("Using: only while the item is really in use\n"
                   + "Using + Key: also while the use key is held\nThrowable: also while holding a pearl, snowball or egg")
                .visible(() -> getSetting("respectuse").asBoolean()));
        addSetting(new Setting("shieldreact_min", "React Min", 3, 2, 10, 1, Setting.Type.SLIDER)
                .tip("Min reaction ticks after the enemy stops blocking")
                .visible(() -> getSetting("respectshield").asBoolean()));
        addSetting(new Setting("shieldreact_max", "React Max", 8, 2, 15, 1, Setting.Type.SLIDER)
                .tip("Max reaction ticks after the enemy stops blocking")
                .visible(() -> getSetting("respectshield").asBoolean()));
        addSetting(new Setting("autobreak", "Auto Shield Break", 0.0, 0, 1, 1, Setting.Type.BOOLEAN)
                .tip("When the enemy blocks, switch to an axe and hit to disable their shield, then switch back"));
    }

    @Override
    public void toggle() {
        super.toggle();
        preAttackTicks = -1;
        resetAntiCombo();
        resetShieldState();
    }

    @Override
    public void onTick() {
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null || client.field_1761 == null) return;

        if (hasScreenOpen()) return;

        if (client.field_1690.field_1886.method_1434()) return;

        assert mc.field_1724 != null;
        if (!mc.field_1724.method_24828()) ticksInAir++;
        else ticksInAir = 0;

        if (!hasWeapon()) return;

        if (AutoPot.rotationLocked) return;

        if (getSetting("respectownshield").asBoolean() && ShieldUtil.usingShield(mc)) return;

        if (axeBreakTargetId != -1) {
            tickAxeBreak(client);
            return;
        }

        if (isUserBusy()) {
            return;
        }

        if (getSetting("anticombo").asBoolean()) {
            if (ActionManager.ticksSinceGotHit() == 0) {
                antiComboHitTicks.addLast(client.field_1724.field_6012);
            }
            antiComboPeriodTicks++;
            if (!client.field_1724.method_24828()) antiComboAirTicks++;

            int windowTicks = (int) getSetting("anticombowindow").value;
            int playerAge = client.field_1724.field_6012;
            while (!antiComboHitTicks.isEmpty() && playerAge - antiComboHitTicks.peekFirst() > windowTicks) {
                antiComboHitTicks.pollFirst();
            }

            if (antiComboPeriodTicks >= windowTicks) {
                double airRatio = (double) antiComboAirTicks / antiComboPeriodTicks;
                int minHits = (int) getSetting("anticombohits").value;
                double airThreshold = getSetting("anticomboair").value;
                antiComboActive = antiComboHitTicks.size() >= minHits && airRatio * 100 >= airThreshold;
                antiComboAirTicks = 0;
                antiComboPeriodTicks = 0;
            }

            if (antiComboActive) {
                float cooldown = client.field_1724.method_7261(0.0f);
                if (cooldown >= windupThreshold) {
                    double range = getSetting("range").value;
                    class_1297 target = raycastTarget(range);
                    if (target instanceof class_1309 living && living.method_5805() && isValidTarget(living)) {
                        if (!getSetting("respectshield").asBoolean()
                                || !isBlockingUs(living) || isShieldDisabled(living)) {
                            ((MinecraftClientAccessor) client).invokeDoAttack();
                        }
                    }
                }
                return;
            }
        }

        boolean crits = getSetting("crits").asBoolean();
        int minD = (int) getSetting("mindelay").value;
        int maxD = (int) getSetting("maxdelay").value;

        float cooldown = client.field_1724.method_7261(0.0f);
        if (getSetting("gcd").asBoolean() && cooldown < windupThreshold) {
            return;
        }

        if (preAttackTicks < 0) {
            preAttackTicks = randomRangeSafe(minD, maxD);
        }
        if (preAttackTicks > 0) {
            preAttackTicks--;
            return;
        }

        if (!client.field_1724.method_24828() && !getSetting("allowair").asBoolean()) return;

        if (crits && !client.field_1724.method_24828()) {
            if (!shouldCrit()) return;
        }

        double range = getSetting("range").value;
        if (client.field_1765 != null && client.field_1765.method_17783() == class_239.class_240.field_1331) {
            if (client.field_1724.method_5739(((class_3966) client.field_1765).method_17782()) <= range) {
                class_1297 target = ((class_3966) client.field_1765).method_17782();
                if (target instanceof class_1309 living && living.method_5805() && isValidTarget(living)) {
                    debugTargetPos = living.method_5829().method_1005();
                    debugTargetDist = client.field_1724.method_5739(living);
                    hasDebugTarget = true;
                    boolean blocking = !isShieldDisabled(living) && isBlockingUs(living);
                    if (blocking) {
                        if (getSetting("autobreak").asBoolean() && tryStartShieldBreak(client, living)) {
                            preAttackTicks = -1;
                            return;
                        }
                        if (getSetting("respectshield").asBoolean()) {
                            if (waitingShieldTarget != living.method_5628()) {
                                waitingShieldTarget = living.method_5628();
                                int minR = (int) getSetting("shieldreact_min").value;
                                int maxR = (int) getSetting("shieldreact_max").value;
                                if (maxR < minR) maxR = minR;
                                shieldReactTicks = randomRangeSafe(minR, maxR);
                            }
                            return; 
                        }
                    } if (getSetting("respectshield").asBoolean() && waitingShieldTarget == living.method_5628()) {
                        if (shieldReactTicks > 0) {
                            shieldReactTicks--;
                            return;
                        }
                        waitingShieldTarget = -1;
                    }
                    ((MinecraftClientAccessor) client).invokeDoAttack();
                    preAttackTicks = -1;
                    return;
                }
            }
        }

        if (getSetting("render").asBoolean() && !client.field_1724.method_24828()) {
            ChatUtil.send(client.field_1724, "Ticks since got hit: " + ActionManager.ticksSinceGotHit());
        }

        if (!client.field_1724.method_24828()
                && (ActionManager.ticksSinceGotHit() < getSetting("damageticks").value || getSetting("damageticks").value == 0)) {
            double swingChance = getSetting("comboswing").value;

            if ((int) getSetting("comboswingmode").value == 1 && swingChance > 0) {
                float myHp = client.field_1724.method_6032();

                class_1297 target = raycastTarget(range);

                if (target instanceof class_1309 living) {
                    if (living.method_6032() < 0.8) return;
                    float healthDiff = myHp - living.method_6032();
                    double mod = getSetting("swingmod").value;

                    if (healthDiff > 0) {
                        // ahead on health: use the winning swing chance
                        swingChance = Math.min(100, mod);
                    } else if (healthDiff < 0) {
                        swingChance = Math.max(0, swingChance);
                    }
                }
            }

            if (rng.nextInt(100) < (int) swingChance) {
                class_1297 hit = raycastTarget(range);
                if (hit instanceof class_1309 living && living.method_5805() && isValidTarget(living)) {
                    if (getSetting("respectshield").asBoolean()
                            && isBlockingUs(living) && !isShieldDisabled(living)) return;
                    debugTargetPos = living.method_5829().method_1005();
                    debugTargetDist = client.field_1724.method_33571().method_1022(living.method_5829().method_1005());
                    hasDebugTarget = true;
                    ((MinecraftClientAccessor) client).invokeDoAttack();
                    preAttackTicks = -1;
                    if (getSetting("render").asBoolean()) {
                        ChatUtil.send(client.field_1724, "Ticks since got hit: " + ActionManager.ticksSinceGotHit());
                    }
                }
            }
        }
    }

    private class_1297 raycastTarget(double range) {
        class_310 client = class_310.method_1551();
        class_243 eyePos = client.field_1724.method_33571();
        class_243 lookVec = client.field_1724.method_5828(1.0F);

        class_1297 closest = null;
        double closestDist = Double.MAX_VALUE;

        assert client.field_1687 != null;
        for (class_1297 entity : client.field_1687.method_18112()) {
            if (!(entity instanceof class_1309 living) || living == client.field_1724 || !living.method_5805()) {
                continue;
            }
            if (entity instanceof class_1657 && client.field_1724.method_5722((class_1657) entity)) {
                continue;
            }

            class_243 center = entity.method_5829().method_1005();
            double eyeDist = eyePos.method_1022(center);
            if (eyeDist > range) continue;

            class_243 toTarget = center.method_1020(eyePos).method_1029();
            double dot = lookVec.method_1026(toTarget);
            if (dot < 0.95) continue;

            class_243 rayEnd = eyePos.method_1019(lookVec.method_1021(eyeDist));
            Optional<class_243> hit = entity.method_5829().method_992(eyePos, rayEnd);
            if (hit.isPresent()) {
                double hitDist = eyePos.method_1025(hit.get());
                if (hitDist < closestDist) {
                    closestDist = hitDist;
                    closest = entity;
                }
            }
        }
        return closest;
    }

    private boolean isValidTarget(class_1309 living) {
        if (living instanceof class_1657 && IgnoreManager.isIgnored((class_1657) living)) return false;
        if (cachedAntiBot == null) {
            cachedAntiBot = (AntiBot) CalridorClient.getInstance().getModuleManager().getModule("AntiBot");
        }
        return cachedAntiBot == null || cachedAntiBot.isTargetValid(living);
    }

    private boolean isBlockingUs(class_1309 target) {
        if ((int) getSetting("shieldmode").value == 1) {
            return ShieldUtil.isShielding(target);
        }
        return ShieldUtil.isShieldingUs(target, mc.field_1724);
    }

    private boolean isShieldDisabled(class_1297 target) {
        return disabledTargetId == target.method_5628() && mc.field_1724 != null
                && mc.field_1724.field_6012 < disabledUntilAge;
    }

    private int findAxeSlot() {
        if (mc.field_1724 == null) return -1;
        for (int i = 0; i < 9; i++) {
            if (mc.field_1724.method_31548().method_5438(i).method_7909() instanceof class_1743) return i;
        }
        return -1;
    }

    private boolean tryStartShieldBreak(class_310 client, class_1309 target) {
        if (axeBreakTargetId != -1) return true;
        if (!getSetting("autobreak").asBoolean()) return false;
        int axeSlot = findAxeSlot();
        if (axeSlot == -1) return false;
        prevAxeSlot = client.field_1724.method_31548().method_67532();
        if (client.field_1724.method_31548().method_67532() != axeSlot) {
            client.field_1724.method_31548().method_61496(axeSlot);
        }
        axeBreakTargetId = target.method_5628();
        axeSwitchTicks = randomRangeSafe(1, 3);
        axeSwitchBackTicks = 0;
        return true;
    }

    private void tickAxeBreak(class_310 client) {
        if (client.field_1687 == null) {
            resetShieldState();
            return;
        }
        if (axeSwitchTicks > 0) {
            axeSwitchTicks--;
            return;
        }
        if (axeSwitchBackTicks > 0) {
            axeSwitchBackTicks--;
            if (axeSwitchBackTicks == 0) {
                if (prevAxeSlot >= 0) client.field_1724.method_31548().method_61496(prevAxeSlot);
                prevAxeSlot = -1;
                axeBreakTargetId = -1;
            }
            return;
        }

        if (client.field_1724.method_7261(0.0f) < 0.9f) return;
        class_1297 t = client.field_1687.method_8469(axeBreakTargetId);
        if (t instanceof class_1309 living && living.method_5805() && isValidTarget(living)) {
            client.field_1761.method_2918(client.field_1724, living);
            client.field_1724.method_6104(class_1268.field_5808);
            client.field_1724.method_75203();
            if (isBlockingUs(living)) {
                disabledTargetId = living.method_5628();
                disabledUntilAge = client.field_1724.field_6012 + SHIELD_DISABLE_TICKS;
            }
        }
        axeSwitchBackTicks = 2;
    }

    private void resetShieldState() {
        waitingShieldTarget = -1;
        shieldReactTicks = 0;
        disabledTargetId = -1;
        disabledUntilAge = -1;
        axeBreakTargetId = -1;
        axeSwitchTicks = 0;
        axeSwitchBackTicks = 0;
        prevAxeSlot = -1;
    }

    private void resetAntiCombo() {
        antiComboHitTicks.clear();
        antiComboAirTicks = 0;
        antiComboPeriodTicks = 0;
        antiComboActive = false;
    }

    private boolean shouldCrit() {
        assert mc.field_1724 != null;
        if (mc.field_1724.field_6017 > (float) getSetting("minfall").value) return true;
        if (ticksInAir < (int) getSetting("critstick").value) return true;
        return false;
    }

    private boolean hasWeapon() {
        Setting weaponsOnly = getSetting("weaponsonly");
        if (weaponsOnly != null && !weaponsOnly.asBoolean()) return true;
        assert mc.field_1724 != null;
        class_1792 item = mc.field_1724.method_6047().method_7909();
        return item == class_1802.field_8802
                || item == class_1802.field_22022
                || item == class_1802.field_8371
                || item == class_1802.field_8528
                || item == class_1802.field_8091
                || item == class_1802.field_8845
                || item instanceof class_1743;
    }

    private boolean isUserBusy() {
        if (!getSetting("respectuse").asBoolean()) return false;
        assert mc.field_1724 != null;
        int mode = (int) getSetting("respectusemode").value;
        if (mc.field_1724.method_6115()) return true;
        if (mode >= 1 && mc.field_1690.field_1904.method_1434()) return true;
        if (mode >= 2) {
            class_1799 main = mc.field_1724.method_6047();
            return main.method_31574(class_1802.field_8634) || main.method_31574(class_1802.field_8543)
                    || main.method_31574(class_1802.field_8803);
        }
        return false;
    }
}
