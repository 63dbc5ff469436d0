package net.minecraft;

import java.util.Set;

/** Stand-in of the host (Minecraft's EntityPosition, intermediary class_10182): data holder. */
public record class_10182(class_243 comp_3148, class_243 comp_3149, float comp_3150, float comp_3151) {
    /** fromEntity */
    public static class_10182 method_63638(class_1297 entity) {
        return new class_10182(entity.method_73189(), entity.method_18798(), entity.method_36454(), entity.method_36455());
    }

    /** apply: the stand-in takes the change as absolute and ignores the relative flags. */
    public static class_10182 method_63639(class_10182 current, class_10182 change, Set<class_2709> relatives) {
        // Minecraft adds the change to the current value on the relative components.
        return change;
    }
}
