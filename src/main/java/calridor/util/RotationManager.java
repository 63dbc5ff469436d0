package calridor.util;

import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3532;

public final class RotationManager {
    private RotationManager() {
    }

    /**
     * {yaw, pitch} that look from the local player's eyes at {@code point}. The yaw is the one
     * nearest the current yaw, so setting it never spins the camera a full turn.
     */
    public static float[] getRotations(class_243 point) {
        class_310 mc = class_310.method_1551();
        class_243 diff = point.method_1020(mc.field_1724.method_33571());
        double horizontal = Math.sqrt(diff.field_1352 * diff.field_1352 + diff.field_1350 * diff.field_1350);
        float yaw = (float) (Math.toDegrees(Math.atan2(diff.field_1350, diff.field_1352)) - 90.0);
        float pitch = (float) -Math.toDegrees(Math.atan2(diff.field_1351, horizontal));
        float current = mc.field_1724.method_36454();

        return new float[]{current + class_3532.method_15393(yaw - current), pitch};
    }

    /** {@code yaw} rounded to a whole number of mouse steps. */
    public static float snapGrid(float yaw) {
        return snap(yaw);
    }

    /** {@code pitch} rounded to a whole number of mouse steps, kept within ±90. */
    public static float snapPitch(float pitch) {
        return class_3532.method_15363(snap(pitch), -90.0f, 90.0f);
    }

    /**
     * Degrees the view turns for one pixel of mouse movement at the current sensitivity, as the
     * game's mouse handler computes it: (s * 0.6 + 0.2)^3 * 8, times 0.15 degrees.
     */
    private static float step() {
        double s = class_310.method_1551().field_1690.method_42495().method_41753();
        double f = s * 0.6 + 0.2;
        return (float) (f * f * f * 8.0 * 0.15);
    }

    private static float snap(float angle) {
        float step = step();
        return step > 0 ? Math.round(angle / step) * step : angle;
    }

    /** Angle in degrees between the look directions of {@code a} and {@code b}. */
    public static double lookAngleBetween(class_1297 a, class_1297 b) {
        double[] u = look(a), v = look(b);
        double dot = u[0] * v[0] + u[1] * v[1] + u[2] * v[2];
        return Math.toDegrees(Math.acos(class_3532.method_15350(dot, -1.0, 1.0)));
    }

    private static double[] look(class_1297 e) {
        double yaw = Math.toRadians(e.method_36454()), pitch = Math.toRadians(e.method_36455());
        double cos = Math.cos(pitch);
        return new double[]{-Math.sin(yaw) * cos, -Math.sin(pitch), Math.cos(yaw) * cos};
    }
}
