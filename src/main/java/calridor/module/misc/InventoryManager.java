package calridor.module.misc;

import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_1713;
import net.minecraft.class_1723;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;

import calridor.module.Category;

/**
 * Refills the hotbar: when a hotbar slot that held an item runs empty, a stack of the same item is
 * swapped in from the main inventory without opening the inventory screen.
 */
public class InventoryManager extends calridor.module.Module {

    /** The item each hotbar slot held last tick (air when empty). */
    private final class_1792[] lastItems = new class_1792[9];

    public InventoryManager() {
        super("InventoryManager", "Refills emptied hotbar slots from your inventory", Category.MISC);
    }

    @Override
    public void onEnable() {
        java.util.Arrays.fill(lastItems, null);
    }

    @Override
    public void onTick() {
        if (mc.field_1724 == null || mc.field_1761 == null) return;
        class_1661 inv = mc.field_1724.method_31548();
        class_1703 handler = mc.field_1724.field_7512;
        for (int slot = 0; slot < 9; slot++) {
            class_1799 stack = inv.method_5438(slot);
            class_1792 last = lastItems[slot];
            lastItems[slot] = stack.method_7909();
            if (!stack.method_7960() || last == null || last == class_1802.field_8162) continue;
            // One refill per tick, and only while the player's own inventory handler is current.
            if (!(handler instanceof class_1723)) return;
            for (int i = 9; i < 36; i++) {
                if (inv.method_5438(i).method_7909() == last) {
                    mc.field_1761.method_2906(handler.field_7763, i, slot, class_1713.field_7791, mc.field_1724);
                    lastItems[slot] = last;
                    return;
                }
            }
        }
    }
}
