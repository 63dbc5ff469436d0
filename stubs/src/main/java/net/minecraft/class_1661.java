package net.minecraft;

import java.util.Arrays;

/**
 * Stand-in of the host (Minecraft's PlayerInventory, intermediary class_1661): data holder, no game logic.
 * Slots 0-35 are the main stacks (0-8 the hotbar), 36-39 feet/legs/chest/head and 40 the offhand; the last
 * five are the player's equipment.
 */
public class class_1661 implements calridor.mixin.PlayerInventoryAccessor {
    private static final class_1304[] EQUIPMENT = {
            class_1304.field_6166, class_1304.field_6172, class_1304.field_6174, class_1304.field_6169, class_1304.field_6171};

    public final class_1657 player;
    public final class_1799[] main = new class_1799[36];
    /**
     * Any int is kept; the game's setter rejects slots outside the hotbar, 0-8.
     */
    public int selectedSlot;

    public class_1661(class_1657 player) {
        this.player = player;
        Arrays.fill(main, class_1799.field_8037);
    }

    /** getStack */
    public class_1799 method_5438(int slot) {
        if (slot >= 0 && slot < main.length) return main[slot];
        if (slot >= 36 && slot <= 40) return player.equipment.getOrDefault(EQUIPMENT[slot - 36], class_1799.field_8037);
        return class_1799.field_8037;
    }

    /** setStack */
    public void method_5447(int slot, class_1799 stack) {
        if (slot >= 0 && slot < main.length) main[slot] = stack;
        else if (slot >= 36 && slot <= 40) player.equipment.put(EQUIPMENT[slot - 36], stack);
    }

    /** getSelectedSlot */
    public int method_67532() { return selectedSlot; }

    /** setSelectedSlot */
    public void method_61496(int slot) { selectedSlot = slot; }

    @Override
    public int getSelectedSlot() { return selectedSlot; }
}
