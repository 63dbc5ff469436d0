package calridor.util;

import net.minecraft.class_10017;

/**
 * Remembers which render state belongs to the local player, so armor
 * rendering can tell the local player's own model apart from others.
 */
public final class ArmorHideState {
    /**
     * Compared by reference. Only one state is held, and marking a new self state replaces it.
     */
    private static class_10017 selfRenderState;

    private ArmorHideState() { }

    /**
     * Record {@code state} as the local player's own model when
     * {@code isSelf} is set; otherwise the previous record is kept.
     */
    public static void markSelf(class_10017 state, boolean isSelf) {
        // Calls for other players leave the record alone, so the last self state keeps matching
        // until it is replaced.
        if (!isSelf) return;

        selfRenderState = state;
    }

    /**
     * Return whether {@code state} is the local player's own model.
     */
    public static boolean isSelf(class_10017 state) {
        // Before any mark the record is null; the null check stops a null argument from matching
        // it.
        return state != null && state == selfRenderState;
    }
}
