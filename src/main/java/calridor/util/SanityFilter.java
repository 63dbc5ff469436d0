package calridor.util;

import calridor.module.Module;

/** Switch for the outgoing-packet guards in the mixins; on unless turned off (self-destruct). */
public final class SanityFilter {
    private static volatile boolean enabled = true;

    private SanityFilter() {
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean value) {
        enabled = value;
    }

    /** Reports, in developer mode, an attack whose distance is not finite or beyond {@code maxReach}. */
    public static void validateRange(double dist, double maxReach) {
        if (Double.isFinite(dist) && dist >= 0 && dist <= maxReach) return;
        if (Module.isDeveloperMode()) {
            System.err.println("[SanityFilter] Blocked attack at invalid range " + dist + " (max " + maxReach + ")");
        }
    }
}
