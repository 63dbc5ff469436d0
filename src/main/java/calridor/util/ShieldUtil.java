package calridor.util;

import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1819;
import net.minecraft.class_310;

public final class ShieldUtil {
    private ShieldUtil() {
    }

    /** Whether {@code e} is raising a shield, whichever way it points. */
    public static boolean isShielding(class_1309 e) {
        if (e == null || !e.method_6115()) return false;
        class_1799 stack = e.method_5998(e.method_6058());
        return stack != null && stack.method_7909() instanceof class_1819;
    }

    /**
     * Whether {@code target} is raising a shield that faces {@code us}: as the game tests a block,
     * on the horizontal plane, its look and the direction to us must point the same way.
     */
    public static boolean isShieldingUs(class_1309 target, class_1657 us) {
        if (us == null || !isShielding(target)) return false;
        double yaw = Math.toRadians(target.method_36454());
        double dx = us.method_23317() - target.method_23317();
        double dz = us.method_23321() - target.method_23321();
        // The look vector of a yaw is (-sin, cos) on x/z.
        return -Math.sin(yaw) * dx + Math.cos(yaw) * dz > 0;
    }

    /** Whether the local player is raising a shield. */
    public static boolean usingShield(class_310 mc) {
        return mc != null && mc.field_1724 != null && isShielding(mc.field_1724);
    }
}
