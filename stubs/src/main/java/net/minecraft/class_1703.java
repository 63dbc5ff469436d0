package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** Stand-in of the host (Minecraft's ScreenHandler, intermediary class_1703): data holder. */
public abstract class class_1703 {
    /** syncId */
    public final int field_7763;
    public final List<class_1735> slots = new ArrayList<>();

    protected class_1703(int syncId, int slotCount) {
        this.field_7763 = syncId;
        for (int i = 0; i < slotCount; i++) slots.add(new class_1735());
    }

    /** getSlot */
    public class_1735 method_7611(int index) { return slots.get(index); }
}
