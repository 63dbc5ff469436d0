package net.minecraft;

import org.joml.Matrix3x2f;
import org.joml.Vector2f;

/** Stand-in of the host (Minecraft's ScreenRect, intermediary class_8030): a screen rectangle. */
public final class class_8030 {
    private static final class_8030 EMPTY = new class_8030(0, 0, 0, 0);

    /**
     * A plain class with no equals or hashCode, so rects with equal bounds aren't equal, unlike
     * Minecraft's record.
     */
    private final int x;
    private final int y;
    private final int width;
    private final int height;

    public class_8030(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /** empty() */
    public static class_8030 method_48248() { return EMPTY; }

    /** intersection(other): null when they do not overlap. */
    public class_8030 method_49701(class_8030 other) {
        int x0 = Math.max(x, other.x), y0 = Math.max(y, other.y);
        int x1 = Math.min(x + width, other.x + other.width), y1 = Math.min(y + height, other.y + other.height);
        return x0 < x1 && y0 < y1 ? new class_8030(x0, y0, x1 - x0, y1 - y0) : null;
    }

    /** transformEachVertex(Matrix3x2f): the bounding box of the transformed corners. */
    public class_8030 method_71523(Matrix3x2f m) {
        Vector2f a = m.transformPosition(x, y, new Vector2f());
        Vector2f b = m.transformPosition(x + width, y, new Vector2f());
        Vector2f c = m.transformPosition(x, y + height, new Vector2f());
        Vector2f d = m.transformPosition(x + width, y + height, new Vector2f());
        int x0 = (int) Math.floor(Math.min(Math.min(a.x, b.x), Math.min(c.x, d.x)));
        int y0 = (int) Math.floor(Math.min(Math.min(a.y, b.y), Math.min(c.y, d.y)));
        int x1 = (int) Math.ceil(Math.max(Math.max(a.x, b.x), Math.max(c.x, d.x)));
        int y1 = (int) Math.ceil(Math.max(Math.max(a.y, b.y), Math.max(c.y, d.y)));
        return new class_8030(x0, y0, x1 - x0, y1 - y0);
    }
}
