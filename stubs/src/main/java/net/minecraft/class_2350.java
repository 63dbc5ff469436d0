package net.minecraft;

/** Stand-in of the host (Minecraft's Direction, intermediary class_2350): the six block faces with their unit offsets. */
public enum class_2350 {
    field_11033(0, -1, 0), // DOWN
    field_11036(0, 1, 0),  // UP
    field_11043(0, 0, -1), // NORTH
    field_11035(0, 0, 1),  // SOUTH
    field_11039(-1, 0, 0), // WEST
    field_11034(1, 0, 0);  // EAST

    private final int dx, dy, dz;

    class_2350(int dx, int dy, int dz) {
        this.dx = dx; this.dy = dy; this.dz = dz;
    }

    /** getFacing(x, y, z): the direction nearest to the vector (NORTH for zero) */
    public static class_2350 method_10142(double x, double y, double z) {
        class_2350 best = field_11043;
        double max = Float.MIN_VALUE;
        for (class_2350 d : values()) {
            double dot = x * d.dx + y * d.dy + z * d.dz;
            if (dot > max) { max = dot; best = d; }
        }
        return best;
    }

    public int method_10148() { return dx; } // getOffsetX
    public int method_10164() { return dy; } // getOffsetY
    public int method_10165() { return dz; } // getOffsetZ

    /** getOpposite */
    public class_2350 method_10153() { return values()[ordinal() ^ 1]; }

    /** getVector */
    public class_2338 method_62675() { return new class_2338(dx, dy, dz); }
}
