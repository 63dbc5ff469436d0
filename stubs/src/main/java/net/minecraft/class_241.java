package net.minecraft;

/** Stand-in of the host (Minecraft's Vec2f, intermediary class_241): a plain 2-vector. */
public class class_241 {
    public static final class_241 field_1340 = new class_241(0.0f, 0.0f); // ZERO
    public final float field_1343, field_1342; // x, y

    public class_241(float x, float y) {
        field_1343 = x; field_1342 = y;
    }

    /** normalize: ZERO for a length below 1.0E-4 */
    public class_241 method_35581() {
        float l = (float) Math.sqrt(field_1343 * field_1343 + field_1342 * field_1342);
        return l < 1.0E-4f ? field_1340 : new class_241(field_1343 / l, field_1342 / l);
    }

    @Override
    public String toString() { return "(" + field_1343 + ", " + field_1342 + ")"; }
}
