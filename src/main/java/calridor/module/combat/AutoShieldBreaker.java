package calridor.module.combat;

import net.minecraft.class_1268;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1743;
import net.minecraft.class_2868;

import org.lwjgl.glfw.GLFW;

import calridor.module.Category;
import calridor.module.Setting;
import calridor.module.client.Targeting;
import calridor.util.ShieldUtil;

public class AutoShieldBreaker extends calridor.module.Module {

    private int disabledTargetId = -1;
    private int disabledUntilAge = -1;
    private int nextAutoBreakAge = -1;
    private int pendingSwitchBackSlot = -1;
    private boolean keyWasPressed;

    public AutoShieldBreaker() {
        super("AutoShieldBreaker", "Instantly breaks enemy shields by attribute-swapping to an axe", Category.COMBAT);
    }

    @Override
    protected void initSettings() {
        addSetting(new Setting("rangemode", "Range Mode", 0.0, "Crosshair", "Closest").tip("How to select the target"));
        addSetting(new Setting("range", "Range", 4.5, 1.0, 6.0, 0.5, Setting.Type.SLIDER).tip("Max distance to attack"));
        addSetting(new Setting("autobreak", "Auto Break", 1.0, 0.0, 1.0, 1.0, Setting.Type.BOOLEAN).tip("Automatically break shields without a keypress"));
        addSetting(new Setting("tickdelay", "Tick Delay", 2.0, 0.0, 20.0, 1.0, Setting.Type.SLIDER).tip("Delay between automatic shield break attempts"));
        addSetting(new Setting("switchback", "Switch Back", 1.0, 0.0, 1.0, 1.0, Setting.Type.BOOLEAN).tip("Restore the previous hand on the server after the hit"));
        addSetting(new Setting("shieldmode", "Shield Detect", 0.0, "Facing", "Any").tip("Facing: only treat a shield as blocking when it points at you\nAny: any shield use counts as blocking"));
        addSetting(new Setting("keybind", "Keybind", 0.0, 0.0, 0.0, 1.0, Setting.Type.KEYBIND).tip("Press to force a shield break on the current target"));
        addSetting(new Setting("respect", "Respect Own Shield", 0.0, 0.0, 1.0, 1.0, Setting.Type.BOOLEAN).tip("Never attack while we are using our own shield"));
    }

    @Override
    public void toggle() {
        super.toggle();
        reset();
    }

    @Override
    public void onTick() {
        if (mc.field_1724 == null || mc.field_1687 == null || mc.field_1761 == null) return;
        if (hasScreenOpen()) return;
        if (flushSwitchBack()) return;

        if (!getSetting("autobreak").asBoolean() || shouldRespectShield()) return;

        class_1657 target = findTarget();
        if (target == null || isShieldDisabled(target) || !isBlockingUs(target)) return;

        if (mc.field_1724.field_6012 < nextAutoBreakAge) return;
        if (breakShield(target)) {
            nextAutoBreakAge = mc.field_1724.field_6012 + Math.max(1, (int) getSetting("tickdelay").value);
        }
    }

    @Override
    public void onKeyboardTick() {
        if (!isEnabled() || mc.field_1724 == null || mc.field_1687 == null || mc.field_1761 == null) return;
        if (hasScreenOpen() || pendingSwitchBackSlot != -1) return;

        int key = (int) getSetting("keybind").value;
        if (key == 0 || key == GLFW.GLFW_KEY_UNKNOWN) return;

        long window = mc.method_22683() != null ? mc.method_22683().method_4490() : 0;
        if (window == 0) return;

        boolean pressed = GLFW.glfwGetKey(window, key) == GLFW.GLFW_PRESS;
        if (!pressed) {
            keyWasPressed = false;
            return;
        }
        if (keyWasPressed) return;
        keyWasPressed = true;

        if (shouldRespectShield()) return;
        class_1657 target = findTarget();
        if (target != null) {
            breakShield(target);
        }
    }

    private boolean breakShield(class_1657 target) {
        if (mc.field_1724 == null || mc.field_1761 == null || mc.method_1562() == null) return false;

        int axeSlot = findAxeSlot();
        if (axeSlot == -1) return false;

        int prevSlot = mc.field_1724.method_31548().method_67532();

        if (mc.field_1724.method_6115()) {
            mc.field_1761.method_2897(mc.field_1724);
        }

        if (prevSlot != axeSlot) {
            mc.method_1562().method_52787(new class_2868(axeSlot));
        }

        mc.field_1761.method_2918(mc.field_1724, target);
        mc.field_1724.method_6104(class_1268.field_5808);
        mc.field_1724.method_75203();

        if (isBlockingUs(target)) {
            disabledTargetId = target.method_5628();
            disabledUntilAge = mc.field_1724.field_6012 + 10;
        }

        if (prevSlot != axeSlot && getSetting("switchback").asBoolean()) {
            pendingSwitchBackSlot = prevSlot;
        }

        return true;
    }

    private boolean flushSwitchBack() {
        if (pendingSwitchBackSlot == -1) return false;

        if (mc.method_1562() != null) {
            mc.method_1562().method_52787(new class_2868(pendingSwitchBackSlot));
        }

        pendingSwitchBackSlot = -1;
        return true;
    }

    private class_1657 findTarget() {
        if (mc.field_1724 == null) return null;
        double range = getSetting("range").value;
        class_1309 target = ((int) getSetting("rangemode").value == 0)
            ? Targeting.get().getTargetCrosshair(range)
            : Targeting.get().getTarget(range);
        return (target instanceof class_1657 player) ? player : null;
    }

    private boolean isBlockingUs(class_1657 player) {
        if ((int) getSetting("shieldmode").value == 1) {
            return ShieldUtil.isShielding(player);
        }
        return ShieldUtil.isShieldingUs(player, mc.field_1724);
    }

    private boolean isShieldDisabled(class_1657 target) {
        return disabledTargetId == target.method_5628() && mc.field_1724 != null && mc.field_1724.field_6012 < disabledUntilAge;
    }

    private int findAxeSlot() {
        for (int i = 0; i < 9; i++) {
            if (mc.field_1724 != null && mc.field_1724.method_31548().method_5438(i).method_7909() instanceof class_1743) {
                return i;
            }
        }
        return -1;
    }

    private boolean shouldRespectShield() {
        return getSetting("respect").asBoolean() && ShieldUtil.usingShield(mc);
    }

    private void reset() {
        flushSwitchBack();
        disabledTargetId = -1;
        disabledUntilAge = -1;
        nextAutoBreakAge = -1;
        keyWasPressed = false;
    }
}
