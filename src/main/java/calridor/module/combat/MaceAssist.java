package calridor.module.combat;

import net.minecraft.class_1268;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1743;
import net.minecraft.class_1792;
import net.minecraft.class_1802;
import net.minecraft.class_1819;
import net.minecraft.class_1887;
import net.minecraft.class_1890;
import net.minecraft.class_1893;
import net.minecraft.class_2596;
import net.minecraft.class_2708;
import net.minecraft.class_2724;
import net.minecraft.class_6880;
import net.minecraft.class_7924;

import org.lwjgl.glfw.GLFW;

import calridor.module.Category;
import calridor.module.Setting;
import calridor.util.IgnoreManager;
import calridor.util.TargetManager;

public class MaceAssist extends calridor.module.Module {
    private int prevSlot = -1;
    private int maceHoldTicks;
    private int slamDelayTicks;
    private class_1309 slamTarget;
    private boolean restoreUse;

    public MaceAssist() {
        super("MaceAssist", "Swaps to a mace for attacks and follow-up stun slams", Category.COMBAT);
    }

    @Override
    protected void initSettings() {
        addSetting(new Setting("weapon", "Weapon", 0, "All", "Swords", "Axes", "Swords & Axes")
                .tip("Which held weapon triggers the mace swap"));
        addSetting(new Setting("delay", "Delay", 1, 0, 20, 1, Setting.Type.SLIDER)
                .tip("Ticks to hold the mace before swapping back"));
        addSetting(new Setting("densityfall", "Density Above", 1.5, 0, 8, 0.1, Setting.Type.SLIDER)
                .tip("Use a DENSITY mace when falling beyond this distance, otherwise BREACH"));
        addSetting(new Setting("stunslam", "Stun Slam", 1.0, 0.0, 1.0, 1.0, Setting.Type.BOOLEAN)
                .tip("Follow up attacks on shielding players with a mace slam"));
        addSetting(new Setting("slamdelay", "Slam Delay", 1, 0, 5, 1, Setting.Type.SLIDER)
                .visible(() -> getSetting("stunslam").asBoolean())
                .tip("Ticks to wait after the trigger attack before the slam"));
        addSetting(new Setting("bouncemode", "Bounce Mode", 0, "Off", "Charge Jump", "Wind Burst")
                .tip("Off: no auto bounce. Charge Jump: wind charge self-hit at jump apex.\nWind Burst: auto bounce with a Wind Burst mace to chain smashes"));
        addSetting(new Setting("minfall", "Min Fall", 1.5, 0, 8, 0.1, Setting.Type.SLIDER)
                .visible(() -> (int) getSetting("bouncemode").value != 0)
                .tip("Only bounce when the last smash was worth chaining (fall >= this)"));
        addSetting(new Setting("swapback", "Swap Back", 1.0, 0.0, 1.0, 1.0, Setting.Type.BOOLEAN)
                .tip("Swap back to the previous slot after the mace attack"));
        addSetting(new Setting("swing", "Swing", 1.0, 0.0, 1.0, 1.0, Setting.Type.BOOLEAN)
                .tip("Swing the arm on the stun slam attack"));
    }

    @Override
    public void onEnable() {
        resetState();
    }

    @Override
    public void onDisable() {
        if (prevSlot != -1 && mc.field_1724 != null) {
            mc.field_1724.method_31548().method_61496(prevSlot);
        }
        resetState();
    }

    private void resetState() {
        prevSlot = -1;
        maceHoldTicks = 0;
        slamDelayTicks = 0;
        slamTarget = null;
        restoreUse = false;
    }

    @Override
    public void onTick() {
        if (mc.field_1724 == null) return;
        if (slamDelayTicks > 0) {
            slamDelayTicks--;
            if (slamDelayTicks == 0) doSlam();
        }
        if (maceHoldTicks > 0) maceHoldTicks--;
        if (maceHoldTicks == 0 && prevSlot != -1) swapBack();
        tickBounce();
    }

    @Override
    public void onAttack(class_1309 target) {
        if (!isEnabled() || mc.field_1724 == null || mc.field_1687 == null) return;
        if (hasScreenOpen()) return;
        if (maceHoldTicks > 0 || slamDelayTicks > 0) return;
        if (mc.field_1724.method_6047().method_7909() == class_1802.field_49814) return;
        if (!isAllowedWeapon()) return;
        if (!isEntityAllowed(target)) return;

        boolean preferDensity = mc.field_1724.field_6017 > getSetting("densityfall").value;

        boolean shieldingPlayer = false;
        if (target instanceof class_1657 pt && pt.method_6115()
                && pt.method_6030().method_7909() instanceof class_1819 && !isShieldFacingAway(pt)) {
            if (!getSetting("stunslam").asBoolean()) return;
            shieldingPlayer = true;
        }

        int maceSlot = findMaceSlot(preferDensity);
        if (maceSlot == -1) return;

        // Release the use key while the mace is held; it is pressed again in restoreUseKey()
        if (mc.field_1690.field_1904.method_1434()) {
            mc.field_1690.field_1904.method_23481(false);
            mc.field_1724.method_6075();
            restoreUse = true;
        }

        prevSlot = mc.field_1724.method_31548().method_67532();
        if (prevSlot != maceSlot) mc.field_1724.method_31548().method_61496(maceSlot);
        maceHoldTicks = (int) getSetting("delay").value;

        if (shieldingPlayer) {
            slamTarget = target;
            slamDelayTicks = Math.max(1, (int) getSetting("slamdelay").value);
        }
    }

    private void doSlam() {
        class_1309 target = slamTarget;
        slamTarget = null;
        if (mc.field_1724 == null || mc.field_1761 == null) return;
        if (target == null || !target.method_5805() || target == mc.field_1724) return;
        if (mc.field_1724.method_6047().method_7909() != class_1802.field_49814) {
            int slot = findMaceSlot(true);
            if (slot == -1) slot = findMaceSlot(false);
            if (slot == -1) return;
            if (mc.field_1724.method_31548().method_67532() != slot) {
                if (prevSlot == -1) prevSlot = mc.field_1724.method_31548().method_67532();
                mc.field_1724.method_31548().method_61496(slot);
            }
        }
        mc.field_1761.method_2918(mc.field_1724, target);
        if (getSetting("swing").asBoolean()) mc.field_1724.method_6104(class_1268.field_5808);
        mc.field_1724.method_75203();
    }

    private boolean bounceCharged = false;

    private void doWindChargeJump() {
        if (mc.field_1724 == null || mc.field_1761 == null) return;
        int slot = findWindChargeSlot();
        if (slot == -1) return;
        int cur = mc.field_1724.method_31548().method_67532();
        float yaw = mc.field_1724.method_36454(), pitch = mc.field_1724.method_36455();
        boolean swapped = slot != cur;
        if (swapped) mc.field_1724.method_31548().method_61496(slot);
        mc.field_1724.method_36457(90f);
        mc.field_1761.method_2919(mc.field_1724, class_1268.field_5808);
        mc.field_1724.method_6104(class_1268.field_5808);
        mc.field_1724.method_36456(yaw);
        mc.field_1724.method_36457(pitch);
        if (swapped) mc.field_1724.method_31548().method_61496(cur);
        bounceCharged = true;
    }

    private void doWindBurstBounce() {
        if (getSetting("swapback").asBoolean() && prevSlot != -1) {
            maceHoldTicks = (int) getSetting("delay").value;
        }
    }

    private void tickBounce() {
        if ((int) getSetting("bouncemode").value == 0) return;
        if (mc.field_1724 == null || mc.field_1687 == null || hasScreenOpen()) return;
        if (maceHoldTicks > 0 || slamDelayTicks > 0) return;

        if (bounceCharged) {
            if (mc.field_1724.method_24828() || (mc.field_1724.method_18798().field_1351 < 0
                    && mc.field_1724.field_6017 >= getSetting("minfall").asFloat())) {
                bounceCharged = false;
            }
            return;
        }

        int mode = (int) getSetting("bouncemode").value;
        if (mode == 1) {
            if (!mc.field_1724.method_24828() && Math.abs(mc.field_1724.method_18798().field_1351) < 0.12
                    && mc.field_1724.field_6017 < 0.2 && !TargetManager.getAll(6.0).isEmpty()) {
                int slot = findWindChargeSlot();
                if (slot == -1) return;
                bounceCharged = true;
                doWindChargeJump();
            }
        } else if (mode == 2) {
            if (!mc.field_1724.method_24828() && mc.field_1724.field_6017 > 0.0) doWindBurstBounce();
        }
    }

    private int findWindChargeSlot() {
        for (int i = 0; i < 9; i++) {
            if (mc.field_1724.method_31548().method_5438(i).method_31574(class_1802.field_49098)) return i;
        }
        return -1;
    }

    @Override
    public boolean onPacketReceive(class_2596<?> packet) {
        if (packet instanceof class_2724 || packet instanceof class_2708) resetState();
        return false;
    }

    private void swapBack() {
        if (getSetting("swapback").asBoolean() && prevSlot >= 0
                && prevSlot != mc.field_1724.method_31548().method_67532()) {
            mc.field_1724.method_31548().method_61496(prevSlot);
        }
        prevSlot = -1;
        restoreUseKey();
    }

    private void restoreUseKey() {
        if (!restoreUse) return;
        restoreUse = false;
        if (mc.field_1690.field_1904 == null || mc.field_1724 == null) return;
        long handle = mc.method_22683().method_4490();
        if (GLFW.glfwGetMouseButton(handle, GLFW.GLFW_MOUSE_BUTTON_RIGHT) == GLFW.GLFW_PRESS) {
            mc.field_1690.field_1904.method_23481(true);
        }
    }

    private boolean isAllowedWeapon() {
        int mode = (int) getSetting("weapon").value;
        if (mode == 0) return true;
        var held = mc.field_1724.method_6047();
        if (held.method_7960()) return false;
        var item = held.method_7909();
        return switch (mode) {
            case 1 -> isSword(item);
            case 2 -> item instanceof class_1743;
            case 3 -> isSword(item) || item instanceof class_1743;
            default -> true;
        };
    }

    private boolean isSword(class_1792 item) {
        return item == class_1802.field_8091 || item == class_1802.field_8528 || item == class_1802.field_8371
                || item == class_1802.field_8845 || item == class_1802.field_8802 || item == class_1802.field_22022;
    }

    private boolean isEntityAllowed(class_1309 target) {
        if (target == null || !target.method_5805() || target == mc.field_1724) return false;
        if (target instanceof class_1657 && mc.field_1724.method_5722((class_1657) target)) return false;
        if (target instanceof class_1657 && IgnoreManager.isIgnored((class_1657) target))
            return false;
        return true;
    }

    private boolean isShieldFacingAway(class_1657 target) {
        var toTarget = target.method_33571().method_1020(mc.field_1724.method_33571()).method_1029();
        var look = target.method_5828(1.0f);
        return look.method_1026(toTarget) > 0;
    }

    private int findMaceSlot(boolean preferDensity) {
        var registry = mc.field_1687.method_30349().method_30530(class_7924.field_41265);
        var preferred = registry.method_46747(preferDensity ? class_1893.field_50157 : class_1893.field_50158);
        var fallback = registry.method_46747(preferDensity ? class_1893.field_50158 : class_1893.field_50157);
        int slot = findMaceWithLevel(preferred);
        if (slot == -1) slot = findMaceWithLevel(fallback);
        return slot;
    }

    private int findMaceWithLevel(class_6880<class_1887> enchant) {
        for (int i = 0; i < 9; i++) {
            var stack = mc.field_1724.method_31548().method_5438(i);
            if (stack.method_7909() == class_1802.field_49814 && class_1890.method_8225(enchant, stack) > 0) return i;
        }
        return -1;
    }
}
