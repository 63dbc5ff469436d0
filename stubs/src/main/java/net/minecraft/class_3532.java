/*
 * sin and cos call Math directly, where the game reads a precomputed lookup table, so results can
 * differ slightly.
 */
package net.minecraft;

/** Stand-in of the host (Minecraft's MathHelper, intermediary class_3532): plain math helpers. */
public final class class_3532 {
    private class_3532() {}

    /** wrapDegrees(double): into [-180, 180) */
    public static double method_15338(double deg) {
        double d = deg % 360.0;
        if (d >= 180.0) d -= 360.0;
        if (d < -180.0) d += 360.0;
        return d;
    }

    /** wrapDegrees(float) */
    public static float method_15393(float deg) {
        float d = deg % 360.0f;
        if (d >= 180.0f) d -= 360.0f;
        if (d < -180.0f) d += 360.0f;
        return d;
    }

    /** clamp(int) */
    public static int method_15340(int v, int min, int max) { return Math.min(Math.max(v, min), max); }

    /** clamp(double) */
    public static double method_15350(double v, double min, double max) { return v < min ? min : Math.min(v, max); }

    /** clamp(float) */
    public static float method_15363(float v, float min, float max) { return v < min ? min : Math.min(v, max); }

    /** sin */
    public static float method_15374(double rad) { return (float) Math.sin(rad); }

    /** cos */
    public static float method_15362(double rad) { return (float) Math.cos(rad); }

    /** lerp(delta, start, end) */
    public static double method_16436(double delta, double start, double end) { return start + delta * (end - start); }
}
