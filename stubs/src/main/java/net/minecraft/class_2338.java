package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** Stand-in of the host (Minecraft's BlockPos, intermediary class_2338): a plain immutable integer position. */
public class class_2338 {
    public static final class_2338 field_10980 = new class_2338(0, 0, 0); // ORIGIN
    private final int x, y, z;

    public class_2338(int x, int y, int z) {
        this.x = x; this.y = y; this.z = z;
    }

    /** ofFloored(x, y, z) */
    public static class_2338 method_49637(double x, double y, double z) {
        return new class_2338((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    /** ofFloored(Position) */
    public static class_2338 method_49638(class_243 v) { return method_49637(v.field_1352, v.field_1351, v.field_1350); }

    /** iterate(a, b): every position of the box the two corners span */
    public static Iterable<class_2338> method_10097(class_2338 a, class_2338 b) {
        // Builds a list of separate immutable positions, while the game's iterate yields one
        // reused mutable position, so references kept from the loop behave differently.
        List<class_2338> out = new ArrayList<>();
        for (int i = Math.min(a.x, b.x); i <= Math.max(a.x, b.x); i++)
            for (int j = Math.min(a.y, b.y); j <= Math.max(a.y, b.y); j++)
                for (int k = Math.min(a.z, b.z); k <= Math.max(a.z, b.z); k++) out.add(new class_2338(i, j, k));
        return out;
    }

    public int method_10263() { return x; } // getX
    public int method_10264() { return y; } // getY
    public int method_10260() { return z; } // getZ

    /** toImmutable */
    public class_2338 method_10062() { return this; }

    /** asLong: 26 bits x, 26 bits z, 12 bits y */
    public long method_10063() {
        return ((long) x & 0x3FFFFFFL) << 38 | ((long) z & 0x3FFFFFFL) << 12 | (long) y & 0xFFFL;
    }

    /** add(dx, dy, dz) */
    public class_2338 method_10069(int dx, int dy, int dz) { return new class_2338(x + dx, y + dy, z + dz); }

    /** up */
    public class_2338 method_10084() { return method_10069(0, 1, 0); }

    /** down */
    public class_2338 method_10074() { return method_10069(0, -1, 0); }

    /** offset(Direction) */
    public class_2338 method_10093(class_2350 d) { return method_10069(d.method_10148(), d.method_10164(), d.method_10165()); }

    /** getSquaredDistance(Vec3i) */
    public double method_10262(class_2338 p) {
        double dx = x - p.x, dy = y - p.y, dz = z - p.z;
        return dx * dx + dy * dy + dz * dz;
    }

    /** isWithinDistance(Vec3i, distance) */
    public boolean method_19771(class_2338 p, double distance) { return method_10262(p) < distance * distance; }

    @Override
    public boolean equals(Object o) { return o instanceof class_2338 p && p.x == x && p.y == y && p.z == z; }

    @Override
    public int hashCode() { return (y + z * 31) * 31 + x; }

    @Override
    public String toString() { return "BlockPos{x=" + x + ", y=" + y + ", z=" + z + "}"; }
}
