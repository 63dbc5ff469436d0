package calridor.module.misc;

import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_1713;
import net.minecraft.class_1723;
import net.minecraft.class_1802;

import calridor.module.Category;
import calridor.module.Setting;

/**
 * Keeps a totem of undying in the offhand: when the offhand holds none, a totem is swapped in
 * from the inventory (main inventory first, then the hotbar) without opening the inventory screen.
 */
public class AutoTotem extends calridor.module.Module {

    /** Set while another module (Dive) swaps the offhand itself; no swap is made meanwhile. */
    public static boolean blocked;

    private int swapCooldown;

    public AutoTotem() {
        super("AutoTotem", "Keeps a totem of undying in your offhand", Category.MISC);
    }

    @Override
    protected void initSettings() {
        addSetting(new Setting("delay", "Swap Delay", 2, 0, 10, 1, Setting.Type.SLIDER)
                .tip("Ticks to wait between swaps"));
    }

    @Override
    public void onDisable() {
        swapCooldown = 0;
    }

    @Override
    public void onTick() {
        if (swapCooldown > 0) swapCooldown--;
        if (blocked || swapCooldown > 0) return;
        if (mc.field_1724 == null || mc.field_1761 == null) return;
        if (mc.field_1724.method_6079().method_7909() == class_1802.field_8288) return;

        int src = findTotemSlot();
        if (src == -1) return;
        class_1703 handler = mc.field_1724.field_7512;
        // The swap is only sent while the player's own inventory handler is the current one.
        if (!(handler instanceof class_1723)) return;
        mc.field_1761.method_2906(handler.field_7763, src, 40, class_1713.field_7791, mc.field_1724);
        swapCooldown = (int) getSetting("delay").value;
    }

    /** Screen slot of a totem: main inventory 9-35 as is, hotbar index i as i + 36; -1 if none. */
    private int findTotemSlot() {
        class_1661 inv = mc.field_1724.method_31548();
        for (int i = 9; i < 36; i++) {
            if (inv.method_5438(i).method_7909() == class_1802.field_8288) return i;
        }
        for (int i = 0; i < 9; i++) {
            if (inv.method_5438(i).method_7909() == class_1802.field_8288) return i + 36;
        }
        return -1;
    }
}
