package calridor.module.misc;

import net.minecraft.class_1268;
import net.minecraft.class_1304;
import net.minecraft.class_1661;
import net.minecraft.class_1713;
import net.minecraft.class_1723;
import net.minecraft.class_1799;
import net.minecraft.class_1802;

import org.lwjgl.glfw.GLFW;

import calridor.module.Category;
import calridor.module.Module;
import calridor.module.Setting;
import calridor.util.MovementBlocker;

public class ElytraSwap extends Module {

    private boolean startedWithElytra;
    private boolean swapped;
    private boolean keyWasDown;
    private boolean activated;
    private boolean clickHeld;

    private int swapSourceSlot = -1;
    private int swapDestButton = -1;
    private class_1799 originalChestItem;

    public ElytraSwap() {
        super("ElytraSwap", "Quick elytra swap", Category.MISC);
    }

    @Override
    protected void initSettings() {
        addSetting(new Setting("switchback", "Switch Back", 1, 0, 1, 1, Setting.Type.BOOLEAN)
                .tip("Restore the selected hotbar slot after the swap"));
        addSetting(new Setting("click", "Click Simulation", 0, 0, 1, 1, Setting.Type.BOOLEAN)
                .tip("Simulate a right click instead of using the item directly"));
        addSetting(new Setting("silent", "Silent Swap", 0, 0, 1, 1, Setting.Type.BOOLEAN)
                .tip("Automatically use the swapped item the same tick")
                .visible(() -> !getSetting("click").asBoolean()));
        addSetting(new Setting("activatekey", "Activate Key", 0, 0, 0, 1, Setting.Type.KEYBIND)
                .tip("Key that triggers the swap sequence"));
        addSetting(new Setting("block", "Block Movement", 0, "Off", "Packets", "Inputs")
                .tip("Block movement while swapping: Packets = cancel movement packets, Inputs = block WASD input"));
    }

    @Override
    public void onEnable() {
        MovementBlocker.register("ElytraSwap", (int) getSetting("block").value);
        activated = false;
        swapped = false;
        keyWasDown = false;
        cancelSwap(false);
        originalChestItem = class_1799.field_8037;
    }

    @Override
    public void onDisable() {
        MovementBlocker.unregister("ElytraSwap");
        releaseClick();
        reset();
        originalChestItem = class_1799.field_8037;
    }

    @Override
    public void onTick() {
        releaseClick();
        if (mc.field_1724 == null || mc.field_1687 == null)
            return;
        if (mc.field_1724.method_68878())
            return;
        if (hasScreenOpen())
            return;

        boolean keyDown = isActivateKeyDown();
        if (keyDown && !keyWasDown && !activated)
            startSequence();
        keyWasDown = keyDown;

        if (!activated)
            return;

        boolean wearingElytra = isWearingElytra();
        class_1799 mainHand = mc.field_1724.method_6047();

        if (!swapped) {
            boolean holdingTarget = startedWithElytra ? isChestplate(mainHand) : mainHand.method_31574(class_1802.field_8833);
            if (holdingTarget) {
                useItem();
                swapped = true;
            } else if (!startedWithElytra) {
                int slot = findElytraInHotbar();
                if (slot == -1) {
                    reset();
                    return;
                }
                if (!swapIntoChestSlot(slot)) {
                    reset();
                    return;
                }
                swapped = true;
            } else {
                int slot = findChestplateSlot();
                if (slot == -1) {
                    reset();
                    return;
                }
                if (slot < 9) {
                    if (!swapIntoChestSlot(slot)) {
                        reset();
                        return;
                    }
                    swapped = true;
                } else {
                    if (!swapToSlot(slot)) {
                        reset();
                        return;
                    }
                    if (getSetting("silent").asBoolean()) {
                        useItem();
                        swapped = true;
                    }
                }
            }
        }

        if (swapped) {
            boolean shouldReset = startedWithElytra ? !wearingElytra : wearingElytra;
            if (shouldReset) {
                cancelSwap(getSetting("switchback").asBoolean());
                reset();
            }
        }
    }

    private void startSequence() {
        if (mc.field_1724 == null)
            return;
        swapped = false;
        startedWithElytra = isWearingElytra();
        activated = true;
        swapSourceSlot = -1;
        swapDestButton = -1;
        originalChestItem = mc.field_1724.method_6118(class_1304.field_6174).method_7972();
    }

    private void reset() {
        cancelSwap(false);
        swapped = false;
        activated = false;
        originalChestItem = class_1799.field_8037;
    }

    private void useItem() {
        if (getSetting("click").asBoolean()) {
            // held until the next tick so the client input handling sees the press
            mc.field_1690.field_1904.method_23481(true);
            clickHeld = true;
        } else if (mc.field_1761 != null) {
            mc.field_1761.method_2919(mc.field_1724, class_1268.field_5808);
        }
    }

    private void releaseClick() {
        if (!clickHeld)
            return;
        clickHeld = false;
        mc.field_1690.field_1904.method_23481(false);
    }

    private boolean swapToSlot(int slot) {
        if (mc.field_1724 == null || mc.field_1761 == null)
            return false;
        if (!(mc.field_1724.field_7512 instanceof class_1723))
            return false;
        // hotbar slots sit at 36-44 in the player screen handler
        int handlerSlot = (slot < 9) ? slot + 36 : slot;
        int dest = mc.field_1724.method_31548().method_67532();
        if (handlerSlot == dest + 36) {
            swapSourceSlot = -1;
            swapDestButton = -1;
            return true;
        }
        mc.field_1761.method_2906(0, handlerSlot, dest, class_1713.field_7791, mc.field_1724);
        swapSourceSlot = handlerSlot;
        swapDestButton = dest;
        return true;
    }

    private boolean swapIntoChestSlot(int hotbarSlot) {
        if (mc.field_1724 == null || mc.field_1761 == null)
            return false;
        if (!(mc.field_1724.field_7512 instanceof class_1723))
            return false;
        // slot 6 is the chest armor slot of the player screen handler
        mc.field_1761.method_2906(0, 6, hotbarSlot, class_1713.field_7791, mc.field_1724);
        swapSourceSlot = -1;
        swapDestButton = -1;
        return true;
    }

    private void cancelSwap(boolean switchBack) {
        if (switchBack && swapSourceSlot != -1 && mc.field_1724 != null && mc.field_1761 != null) {
            class_1799 atDest = (swapDestButton >= 0 && swapDestButton < 9)
                    ? mc.field_1724.method_31548().method_5438(swapDestButton) : class_1799.field_8037;
            boolean expected = originalChestItem.method_31574(class_1802.field_8833)
                    ? atDest.method_31574(class_1802.field_8833) : isChestplate(atDest);
            if (expected)
                mc.field_1761.method_2906(0, swapSourceSlot, swapDestButton, class_1713.field_7791, mc.field_1724);
        }
        swapSourceSlot = -1;
        swapDestButton = -1;
    }

    private boolean isActivateKeyDown() {
        int key = getSetting("activatekey").asInt();
        if (key <= 0 || key == -1)
            return false;
        long window = mc.method_22683() != null ? mc.method_22683().method_4490() : 0;
        if (window == 0)
            return false;
        return GLFW.glfwGetKey(window, key) == GLFW.GLFW_PRESS;
    }

    private boolean isWearingElytra() {
        return mc.field_1724.method_6118(class_1304.field_6174).method_31574(class_1802.field_8833);
    }

    private boolean isChestplate(class_1799 stack) {
        if (stack == null || stack.method_7960())
            return false;
        if (stack.method_31574(class_1802.field_8833))
            return false;
        return mc.field_1724.method_32326(stack) == class_1304.field_6174;
    }

    private int findChestplateSlot() {
        class_1661 inv = mc.field_1724.method_31548();
        for (int i = 0; i < 36; i++) {
            if (isChestplate(inv.method_5438(i)))
                return i;
        }
        return -1;
    }

    private int findElytraInHotbar() {
        class_1661 inv = mc.field_1724.method_31548();
        for (int i = 0; i < 9; i++) {
            if (inv.method_5438(i).method_31574(class_1802.field_8833))
                return i;
        }
        return -1;
    }
}
