/*
 * sin and cos read a 4096-entry lookup table filled once at class load. atan2 uses a polynomial
 * approximation with quadrant correction, and sqrt delegates to Apache Commons Math.
 */
package calridor.util;

public final class FastMath {

    private FastMath() {}

    public static final double PI = Math.PI;
    public static final double PI_2 = Math.PI / 2.0;
    public static final double PI_4 = Math.PI / 4.0;
    public static final double TWO_PI = Math.PI * 2.0;
    private static final double RAD_TO_DEG = 180.0 / Math.PI;
    private static final double DEG_TO_RAD = Math.PI / 180.0;

    private static final int SIN_BITS = 12;
    private static final int SIN_MASK = (1 << SIN_BITS) - 1;
    private static final int SIN_COUNT = 1 << SIN_BITS;

    private static final double radFull = TWO_PI;
    private static final double degFull = 360.0;

    private static final double radToIndex = SIN_COUNT / radFull;
    private static final double degToIndex = SIN_COUNT / degFull;

    private static final double[] sinTable = new double[SIN_COUNT];

    static {
        for (int i = 0; i < SIN_COUNT; i++) {
            // Each entry holds the sine at the middle of its bin, and each bin is 2π / 4096 ≈
            // 0.0015 radians wide.
            double angle = (i + 0.5) / SIN_COUNT * radFull;
            sinTable[i] = Math.sin(angle);
        }

        // Overwrites the entries for 0, 90, 180 and 270 degrees with the sine of the exact angle;
        // for example, 90 degrees maps to index 1024.
        for (int i = 0; i < 360; i += 90) {
            int index = (int)(i * degToIndex) & SIN_MASK;
            sinTable[index] = Math.sin(i * DEG_TO_RAD);
        }
    }

    public static double sin(double rad) {
        // The int cast truncates and the mask wraps the result into 0..4095, so negative angles
        // work. For example, -π/2 gives -1024, which masks to 3072, the 270-degree entry.
        return sinTable[(int) (rad * radToIndex) & SIN_MASK];
    }

    public static double cos(double rad) {
        // Reads the sine table a quarter turn ahead.
        return sinTable[(int) ((rad + PI_2) * radToIndex) & SIN_MASK];
    }

    public static double tan(double rad) {
        // Near angles where the cos lookup gives 0, the quotient grows very large.
        return sin(rad) / cos(rad);
    }

    public static double sqrt(double x) {
        return org.apache.commons.math3.util.FastMath.sqrt(x);
    }

    public static float sqrt(float x) {
        return (float) org.apache.commons.math3.util.FastMath.sqrt(x);
    }

    public static double atan2(double y, double x) {
        // When x is 0, the result is ±π/2 by the sign of y, or 0 when y is also 0.
        if (x == 0.0) {
            if (y > 0) return PI_2;
            if (y < 0) return -PI_2;
            return 0;
        }

        double z = y / x;
        double az = Math.abs(z);
        double a;

        // For |z| > 1 it uses π/2 - atan(1/|z|), so the polynomial only ever sees inputs in 0..1.
        if (az <= 1.0) {
            a = atanPoly(az);
            if (z < 0) a = -a;
        } else {
            a = PI_2 - atanPoly(1.0 / az);
            if (z < 0) a = -a;
        }

        // For example, y = 1 and x = -1 give z = -1 and a ≈ -π/4, and adding π yields 3π/4.
        if (x < 0) {
            if (y < 0) a -= PI;
            else a += PI;
        }

        return a;
    }

    private static double atanPoly(double x) {
        double x2 = x * x;
        return x * (0.99999997705028110 - x2 * (0.33333252931646570
                - x2 * (0.19982146638197465
                - x2 * (0.14265672535782345
                - x2 * (0.10656840321585888
                - x2 * (0.08264675393835202
                - x2 * (0.06239738048699474
                - x2 * (0.04556360300882121
                - x2 * (0.03075713121046664
                - x2 * (0.018274744172220254
                - x2 * (0.008112537955069204)))))))))));
    }

    public static double toDegrees(double rad) {
        return rad * RAD_TO_DEG;
    }

    public static double toRadians(double deg) {
        return deg * DEG_TO_RAD;
    }
}
