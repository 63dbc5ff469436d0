package calridor.module.misc;

import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_1713;
import net.minecraft.class_1723;
import net.minecraft.class_1799;
import net.minecraft.class_1802;

import org.lwjgl.glfw.GLFW;

import calridor.mixin.PlayerInventoryAccessor;
import calridor.module.Category;
import calridor.module.Setting;
import calridor.util.MovementBlocker;

/**
 * Swaps a shield in from the inventory (main inventory first, then hotbar) without ever opening the
 * inventory screen, when the module is enabled and when the activate key is pressed.
 * Mode options:
 *  Offhand  → shield goes straight to the offhand (slot 40)
 *  Selected → shield goes to the currently selected hotbar slot
 *  Slot     → shield goes to the configured hotbar slot (0-8)
 * "Auto Block" swaps a shield into the offhand while right-click is held.
 * On disable, the item that was in the offhand is swapped back from the inventory.
 */
public class AutoShield extends calridor.module.Module {

    /**
     * A copy of the offhand taken at enable, used to find that item again on disable.
     */
    private class_1799 originalOffhandItem = null;
    private int originalOffhandSlot = -1;
    private int swapCooldown = 0;

    public AutoShield() {
        super("AutoShield", "Swaps to a shield from inventory without opening the inventory GUI",
            Category.MISC);
        // Lets the activate key work while a screen is open.
        setWorksInGui(true);
    }

    @Override
    protected void initSettings() {
        // The value is cast to int when read, so the half steps round down. For example, 2.5 waits
        // 2 ticks.
        addSetting(new Setting("delay", "Swap Delay", 2, 1, 10, 0.5,
            Setting.Type.SLIDER).tip("Ticks to wait between swaps"));
        addSetting(new Setting("mode", "Mode", 0, "Offhand", "Selected", "Slot")
            .tip("Where to swap the shield to"));
        addSetting(new Setting("targetslot", "Target Slot", 0, 0, 8, 1,
            Setting.Type.SLIDER).tip("Hotbar slot to swap the shield into (0-8) when Mode is Slot")
            .visible(() -> (int) getSetting("mode").value == 2));
        addSetting(new Setting("activatekey", "Activate Key", 0, 0, 0, 1,
            Setting.Type.KEYBIND)
            .tip("Key that swaps a shield in (falls back to the module bind)"));
        addSetting(new Setting("autoblock", "Auto Block", 0, 0, 1, 1,
            Setting.Type.BOOLEAN).tip("While holding right click, automatically swap a shield into your offhand"));
        addSetting(new Setting("block", "Block Movement", 0,
            "Off", "Packets", "Inputs")
            .tip("Block movement while swapping: Packets = cancel movement packets, Inputs = block WASD input"));
    }

    /**
     * The result is the swap destination: hotbar 0–8, or 40 for the offhand. Source slots use a
     * different numbering, where the hotbar sits at 36–44.
     */
    private int getDestinationSlot() {
        if (mc.field_1724 == null || mc.field_1724.method_31548() == null) return 40;
        int mode = (int) getSetting("mode").value;
        if (mode == 1) {
            // "Selected" — current hotbar slot
            return ((PlayerInventoryAccessor) mc.field_1724.method_31548()).getSelectedSlot() % 9;
        } else if (mode == 2) {
            // "Slot" — user-specified hotbar slot
            return Math.min((int) getSetting("targetslot").value, 8);
        }
        // "Offhand" (0) — always slot 40
        return 40;
    }

    @Override
    public void onEnable() {
        // Registered before the first swap so movement blocking covers the swap made on enable.
        MovementBlocker.register("AutoShield", (int) getSetting("block").value);
        if (mc.field_1724 != null) {
            originalOffhandItem = mc.field_1724.method_31548().method_5438(40).method_7972();
            originalOffhandSlot = 40;
        }
        // Swap once right away on enable, without waiting for the key.
        if (mc.field_1724 != null) {
            performSilentSwap();
        }
    }

    @Override
    public void onDisable() {
        MovementBlocker.unregister("AutoShield");
        // Put the original offhand item back from the inventory
        // No need to handle 'Selected' mode here since that just stays in place
        if (originalOffhandItem != null && !originalOffhandItem.method_7960() && mc.field_1724 != null) {
            class_1661 inv = mc.field_1724.method_31548();
            // The main inventory (9–35) is searched first, then the hotbar as screen slots 36–44.
            // i is the screen slot and is passed straight through. The first stack with the same
            // item, count and stack equality is swapped back.
            for (int i = 9; i < 45; i++) {
                class_1799 stack = inv.method_5438(i < 36 ? i : i - 36);
                if (stack.method_7909() == originalOffhandItem.method_7909()
                    && stack.method_7947() == originalOffhandItem.method_7947()
                    && class_1799.method_7984(stack, originalOffhandItem)) {
                    class_1703 handler = mc.field_1724.field_7512;
                    // The swap is only sent while the player's own inventory handler is the
                    // current one.
                    if (handler instanceof class_1723) {
                        int syncId = handler.field_7763;
                        mc.field_1761.method_2906(syncId,
                            i, 40, class_1713.field_7791, mc.field_1724);
                    }
                    break;
                }
            }
        }
        originalOffhandItem = null;
        originalOffhandSlot = -1;
        swapCooldown = 0;
    }

    @Override
    public void onTick() {
        // Counts down even while disabled, and is shared by Auto Block and the activate key.
        if (swapCooldown > 0) {
            swapCooldown--;
        }

        // Bail out while the module is off
        if (!isEnabled()) return;

        if (mc.field_1724 == null || mc.field_1761 == null) return;

        // Only handles autoblock (right-click hold). Silent swap handled live in onKeyboardTick.
        boolean autoblock = getSetting("autoblock").asBoolean();
        if (!autoblock) return;

        // Only fires while right-click is held
        if (!mc.field_1690.field_1904.method_1434()) return;

        // Offhand already has a shield — nothing to do
        if (mc.field_1724.method_6079().method_7909() == class_1802.field_8255) return;

        // Still cooling down from last swap
        if (swapCooldown > 0) return;

        swapShieldToOffhand();
    }

    @Override
    public void onKeyboardTick() {
        if (!isEnabled()) return;
        if (mc.field_1724 == null || mc.field_1761 == null) return;

        int key = (int) getSetting("activatekey").value;
        // 0 or -1 means unbound, so the module's own bind is used instead.
        if (key == 0 || key == -1) {
            key = getKeyBind();
        }
        if (key == 0 || key == -1) return;

        long window = mc.method_22683() != null ? mc.method_22683().method_4490() : 0;
        if (window == 0) return;

        // Level-triggered: a held key swaps again each time the cooldown ends, as long as no
        // shield is held.
        boolean isPressed = GLFW.glfwGetKey(window, key) == GLFW.GLFW_PRESS;
        if (!isPressed) return;

        // Nothing to do if either hand already holds a shield
        boolean hasShield = mc.field_1724.method_6079().method_7909() == class_1802.field_8255
            || mc.field_1724.method_6047().method_7909() == class_1802.field_8255;

        if (hasShield) return;

        if (swapCooldown > 0) return;
        performSilentSwap();
    }

    private void swapShieldToOffhand() {
        if (mc.field_1724 == null || mc.field_1761 == null) return;

        int src = findShieldSourceSlot();
        if (src == -1) return;

        class_1703 handler = mc.field_1724.field_7512;
        if (!(handler instanceof class_1723)) return;

        // Auto Block always targets the offhand, whatever the Mode is.
        mc.field_1761.method_2906(handler.field_7763,
            src, 40, class_1713.field_7791, mc.field_1724);

        // Cooldown
        swapCooldown = (int) getSetting("delay").value;
    }

    private void performSilentSwap() {
        if (mc.field_1724 == null || mc.field_1761 == null) return;

        int src = findShieldSourceSlot();
        if (src == -1) return;

        class_1703 handler = mc.field_1724.field_7512;
        if (!(handler instanceof class_1723)) return;

        int syncId = handler.field_7763;
        int dest = getDestinationSlot();

        // SWAP: source slot ↔ destination (offhand or hotbar slot)
        mc.field_1761.method_2906(syncId,
            src, dest, class_1713.field_7791, mc.field_1724);

        swapCooldown = (int) getSetting("delay").value;
    }

    private int findShieldSourceSlot() {
        if (mc.field_1724 == null) return -1;
        class_1661 inv = mc.field_1724.method_31548();

        // Main inventory first, then the hotbar. Hotbar index i is returned as screen slot i + 36.
        for (int i = 9; i < 36; i++) {
            if (inv.method_5438(i).method_7909() == class_1802.field_8255) return i;
        }
        for (int i = 0; i < 9; i++) {
            if (inv.method_5438(i).method_7909() == class_1802.field_8255) return i + 36;
        }
        return -1;
    }
}
