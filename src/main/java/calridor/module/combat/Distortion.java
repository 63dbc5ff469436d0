package calridor.module.combat;

import java.util.Random;

import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1743;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1819;
import net.minecraft.class_243;

import calridor.module.Category;
import calridor.module.Setting;
import calridor.module.client.Targeting;
import calridor.ui.NotificationRenderer;
import calridor.util.ShieldUtil;

public class Distortion extends calridor.module.Module {

    private final Random rng = new Random();

    private static final int SWAP_BACK_TICKS = 2;
    private static final int DISABLE_RETRY_COOLDOWN = 20;

    private int disabledTargetId = -1;
    private int disabledUntilAge = -1;
    private int axeSlot = -1;
    private int axeTicks = 0;
    private int prevSlot = -1;
    private int disableCooldown = 0;

    private boolean blocking;
    private int releaseDelay;
    private int reactionDelay;
    private class_1309 reactedTarget;

    public Distortion() {
        super("Distortion", "Auto shield + auto shield disable (BETA, NOT BYPASSING)", Category.COMBAT);
        setHiddenInGui(true);
        setShowInList(false);
    }

    @Override protected void initSettings() {
        addSetting(new Setting("autoshield", "Auto Shield", 1, 0, 1, 1, Setting.Type.BOOLEAN)
                .tip("Auto-raise shield when an enemy commits to an attack"));
        addSetting(new Setting("shieldchance", "Shield Chance", 85.0, 0.0, 100.0, 5, Setting.Type.SLIDER)
                .tip("Chance to react to each committed attack")
                .visible(this::isAutoShield));
        addSetting(new Setting("reaction", "Reaction", 1.0, 0.0, 6.0, 1, Setting.Type.SLIDER)
                .tip("Base ticks between spotting the attack and raising the shield")
                .visible(this::isAutoShield));
        addSetting(new Setting("randreaction", "Rand Reaction", 1.0, 0.0, 4.0, 1, Setting.Type.SLIDER)
                .tip("Random +- ticks added to the reaction delay")
                .visible(this::isAutoShield));
        addSetting(new Setting("holdtime", "Hold Time", 4.0, 1.0, 10.0, 1, Setting.Type.SLIDER)
                .tip("Base ticks the shield stays up after the threat passes")
                .visible(this::isAutoShield));
        addSetting(new Setting("randhold", "Rand Hold", 2.0, 0.0, 5.0, 1, Setting.Type.SLIDER)
                .tip("Random +- ticks added to hold time")
                .visible(this::isAutoShield));

        addSetting(new Setting("autodisable", "Auto Disable", 1, 0, 1, 1, Setting.Type.BOOLEAN)
                .tip("Auto-attack with an axe (attribute swap) to break the enemy shield"));
        addSetting(new Setting("disablechance", "Disable Chance", 80.0, 0.0, 100.0, 5, Setting.Type.SLIDER)
                .tip("Chance to attempt a shield break")
                .visible(this::isAutoDisable));
        addSetting(new Setting("shieldmode", "Shield Detect", 0, "Facing", "Any")
                .tip("Facing: only treat a shield as blocking when it points at you\nAny: any shield use counts as blocking")
                .visible(this::isAutoDisable));
        addSetting(new Setting("requirecrosshair", "Require Crosshair", 1, 0, 1, 1, Setting.Type.BOOLEAN)
                .tip("Only break shields of the target under your crosshair")
                .visible(this::isAutoDisable));
        addSetting(new Setting("autoswitch", "Auto Switch", 1, 0, 1, 1, Setting.Type.BOOLEAN)
                .tip("Switch to axe in hotbar when shield-breaking")
                .visible(this::isAutoDisable));
        addSetting(new Setting("switchdelay", "Switch Delay", 0.0, 0.0, 10.0, 1, Setting.Type.SLIDER)
                .tip("Ticks to wait after switching axe before attack")
                .visible(this::isAutoSwitch));

        addSetting(new Setting("weaponswitch", "Weapon Switch", 1, 0, 1, 1, Setting.Type.BOOLEAN)
                .tip("Auto-switch to sword/axe when attacking while holding shield"));
        addSetting(new Setting("weapondelay", "Weapon Delay", 2.0, 0.0, 8.0, 1, Setting.Type.SLIDER)
                .tip("Ticks to hold weapon before switching back")
                .visible(this::isWeaponSwitch));

        addSetting(new Setting("range", "Range", 4.5, 1.0, 6.0, 0.5, Setting.Type.SLIDER)
                .tip("Detection range for threats"));
    }

    /* -------- toggles -------- */

    public boolean isAutoShield() { return (int) getSetting("autoshield").value == 1; }
    public boolean isAutoDisable() { return (int) getSetting("autodisable").value == 1; }
    public boolean isAutoSwitch() { return isAutoDisable() && (int) getSetting("autoswitch").value == 1; }
    public boolean isWeaponSwitch() { return (int) getSetting("weaponswitch").value == 1; }

    @Override
    public void toggle() {
        super.toggle();
        NotificationRenderer.push("Guard Skill", "Distortion", NotificationRenderer.Type.INFO);
    }

    @Override
    public void onEnable() {
        resetShieldState();
        resetDisableState();
    }

    @Override
    public void onTick() {
        if (mc.field_1724 == null || mc.field_1687 == null) return;
        if (hasScreenOpen()) return;

        if (disableCooldown > 0) disableCooldown--;

        tickAutoDisable();
        tickAxeCountdown();
        tickAutoShield();
    }

    /* -------- auto disable -------- */

    private void tickAutoDisable() {
        if (!isAutoDisable()) return;
        if (disableCooldown > 0) return;
        if (axeTicks > 0) return;
        if (rng.nextInt(100) >= (int) getSetting("disablechance").value) return;

        class_1657 target = findDisableTarget();
        if (target == null) return;

        if (disabledTargetId == target.method_5628() && mc.field_1724.field_6012 < disabledUntilAge) return;

        // reset if target changed
        if (disabledTargetId != target.method_5628()) {
            disabledTargetId = -1;
            disabledUntilAge = -1;
        }

        if (!ShieldUtil.isShielding(target)) return;

        // shield mode: facing check
        if ((int) getSetting("shieldmode").value == 0) {
            if (!ShieldUtil.isShieldingUs(target, mc.field_1724)) return;
        }

        // if holding axe, attack immediately
        if (mc.field_1724.method_6047().method_7909() instanceof class_1743) {
            doAxeAttack(target, false);
            return;
        }

        // switch to axe
        if (!isAutoSwitch()) return;

        int slot = findAxeInHotbar();
        if (slot == -1) return;

        prevSlot = mc.field_1724.method_31548().method_67532();
        axeSlot = slot;
        mc.field_1724.method_31548().method_61496(axeSlot);
        int d = (int) getSetting("switchdelay").value;
        axeTicks = Math.max(1, d) + 1;
    }

    private void tickAxeCountdown() {
        if (axeTicks > 0) {
            axeTicks--;
            if (axeTicks == 0) {
                class_1657 target = findDisableTarget();
                if (target != null) {
                    doAxeAttack(target, true);
                } else {
                    swapBackFromAxe();
                }
            }
        } else if (axeTicks < 0) {
            axeTicks++;
            if (axeTicks == 0) {
                swapBackFromAxe();
            }
        }
    }

    private void swapBackFromAxe() {
        if (prevSlot != -1 && mc.field_1724 != null && prevSlot != mc.field_1724.method_31548().method_67532()) {
            mc.field_1724.method_31548().method_61496(prevSlot);
        }
        axeSlot = -1;
        prevSlot = -1;
    }

    private void doAxeAttack(class_1657 target, boolean swapWasMade) {
        if (mc.field_1761 == null) return;

        mc.field_1761.method_2918(mc.field_1724, target);
        mc.field_1724.method_6104(class_1268.field_5808);
        mc.field_1724.method_75203();

        disableCooldown = DISABLE_RETRY_COOLDOWN;

        if (ShieldUtil.isShielding(target)) {
            disabledTargetId = target.method_5628();
            disabledUntilAge = mc.field_1724.field_6012 + 100;
        }

        if (swapWasMade) {
            axeTicks = -SWAP_BACK_TICKS;
        }
    }

    private class_1657 findDisableTarget() {
        double range = getSetting("range").value;

        class_1309 t = getSetting("requirecrosshair").asBoolean()
                ? Targeting.get().getTargetCrosshair(range)
                : Targeting.get().getTarget(range);

        return t instanceof class_1657 p ? p : null;
    }

    private void tickAutoShield() {
        if (!isAutoShield()) {
            releaseShield();
            return;
        }

        if (!blocking && reactionDelay > 0) {
            reactionDelay--;
            if (reactionDelay == 0) {
                if (reactedTarget != null && reactedTarget.method_5805()) {
                    blocking = true;
                    releaseDelay = 0;
                    mc.field_1690.field_1904.method_23481(true);
                }
                reactedTarget = null;
            }
            if (!blocking) return;
        }

        if (blocking) {
            class_1309 threat = findThreat();
            boolean committed = threat != null && isAttackCommitted(threat);

            if (committed) {
                releaseDelay = 0;
            } else if (releaseDelay == 0) {
                int base = (int) getSetting("holdtime").value;
                int rand = (int) getSetting("randhold").value;
                releaseDelay = Math.max(1, base + (rand > 0 ? rng.nextInt(rand * 2 + 1) - rand : 0));
            } else {
                releaseDelay--;
                if (releaseDelay <= 0) releaseShield();
            }
            return;
        }

        class_1309 threat = findThreat();
        if (threat == null) return;
        if (rng.nextInt(100) >= (int) getSetting("shieldchance").value) return;
        if (!isAttackCommitted(threat)) return;

        // start reaction countdown
        int base = (int) getSetting("reaction").value;
        int rand = (int) getSetting("randreaction").value;
        reactionDelay = Math.max(1, base + (rand > 0 ? rng.nextInt(rand * 2 + 1) - rand : 0));
        reactedTarget = threat;
    }

    private boolean isAttackCommitted(class_1309 threat) {
        if (!(threat instanceof class_1657 p)) return false;
        return p.method_7261(0.0f) >= 0.93f
                && !ShieldUtil.isShielding(p);
    }

    private void releaseShield() {
        if (!blocking) return;
        blocking = false;
        releaseDelay = 0;
        reactedTarget = null;
        mc.field_1690.field_1904.method_23481(false);
    }

    private class_1309 findThreat() {
        double range = getSetting("range").value;
        class_1309 best = null;
        double bestD = Double.MAX_VALUE;

        for (class_1297 e : mc.field_1687.method_18112()) {
            if (!(e instanceof class_1657 p)) continue;
            if (p == mc.field_1724 || !p.method_5805()) continue;

            double d = mc.field_1724.method_5739(p);
            if (d > range) continue;

            // not looking at us
            class_243 toPlayer = mc.field_1724.method_73189().method_1020(p.method_73189()).method_1029();
            class_243 enemyLook = p.method_5828(1.0f);
            if (toPlayer.method_1026(enemyLook) < 0.5) continue;

            // empty hands
            if (p.method_6047().method_7960() && p.method_6079().method_7960()) continue;

            if (d < bestD) {
                bestD = d;
                best = p;
            }
        }
        return best;
    }

    /* -------- weapon switch -------- */

    @Override
    public void onAttack(class_1309 target) {
        if (blocking) releaseShield();

        if (isWeaponSwitch()) {
            boolean holdingShield = mc.field_1724.method_6047().method_7909() instanceof class_1819
                    || mc.field_1724.method_6079().method_7909() instanceof class_1819;
            if (holdingShield) {
                int weaponSlot = findWeaponInHotbar();
                if (weaponSlot != -1) {
                    prevSlot = mc.field_1724.method_31548().method_67532();
                    mc.field_1724.method_31548().method_61496(weaponSlot);
                    axeTicks = -(int) getSetting("weapondelay").value;
                }
            }
        }
    }

    @Override
    public void onDisable() {
        releaseShield();
        if (mc.field_1690 != null) mc.field_1690.field_1904.method_23481(false);
        resetDisableState();
        resetShieldState();
    }

    private void resetDisableState() {
        disabledTargetId = -1;
        disabledUntilAge = -1;
        axeSlot = -1;
        axeTicks = 0;
        prevSlot = -1;
        disableCooldown = 0;
    }

    private void resetShieldState() {
        blocking = false;
        releaseDelay = 0;
        reactionDelay = 0;
        reactedTarget = null;
    }

    private int findAxeInHotbar() {
        for (int i = 0; i < 9; i++) {
            if (mc.field_1724.method_31548().method_5438(i).method_7909() instanceof class_1743) return i;
        }
        return -1;
    }

    private int findWeaponInHotbar() {
        int best = -1;
        double bestDmg = 0;
        for (int i = 0; i < 9; i++) {
            class_1799 stack = mc.field_1724.method_31548().method_5438(i);
            if (stack.method_7960()) continue;
            class_1792 item = stack.method_7909();
            if (item instanceof class_1819 || item == class_1802.field_8162) continue;

            double dmg = 1.0;
            if (item instanceof class_1743) dmg = 2.0;
            else if (item == class_1802.field_8802 || item == class_1802.field_22022) dmg = 8.0;
            else if (item == class_1802.field_8371) dmg = 6.0;
            else if (item == class_1802.field_8528 || item == class_1802.field_8845) dmg = 5.0;
            else if (item == class_1802.field_8091) dmg = 4.0;
            else if (item == class_1802.field_8547) dmg = 7.0;
            else if (item == class_1802.field_49814) dmg = 9.0;

            if (dmg > bestDmg) {
                bestDmg = dmg;
                best = i;
            }
        }
        return best;
    }
}
