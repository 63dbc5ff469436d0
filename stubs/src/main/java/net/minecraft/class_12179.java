package net.minecraft;

/** Stand-in of the host (Minecraft's gizmo style, intermediary class_12179): data holder. */
public final class class_12179 {
    private final int fill;
    private final float strokeWidth;
    private final int stroke;

    private class_12179(int fill, float strokeWidth, int stroke) {
        this.fill = fill;
        this.strokeWidth = strokeWidth;
        this.stroke = stroke;
    }

    /** a filled shape with an outline */
    public static class_12179 method_75537(int fill, float strokeWidth, int stroke) {
        return new class_12179(fill, strokeWidth, stroke);
    }

    @Override
    public String toString() {
        return String.format("fill=%08x stroke=%08x width=%s", fill, stroke, strokeWidth);
    }
}
