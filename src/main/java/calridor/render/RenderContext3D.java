package calridor.render;

import net.minecraft.class_12179;
import net.minecraft.class_12180;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_4184;

/**
 * One frame's 3D pass, handed to {@code Module.onRender3D} inside the world renderer's gizmo
 * scope. Shapes are given in world coordinates and drawn through the host's gizmo calls.
 */
public class RenderContext3D {
    private static final float DEFAULT_WIDTH = 1.5f;

    private final class_4184 camera;
    private final float tickDelta;

    public RenderContext3D(class_4184 camera, float tickDelta) {
        this.camera = camera;
        this.tickDelta = tickDelta;
    }

    public float getTickDelta() {
        return tickDelta;
    }

    /** A filled box with an outline. */
    public void box(class_238 box, int fillArgb, int outlineArgb) {
        class_12180.method_75541(box, class_12179.method_75537(fillArgb, DEFAULT_WIDTH, outlineArgb));
    }

    public void line(class_243 from, class_243 to, int argb) {
        class_12180.method_75546(from, to, argb, DEFAULT_WIDTH);
    }

    public void drawOutlinedCircle(class_243 center, class_243 normal, double radius, int segments, int argb) {
        drawOutlinedCircle(center, normal, radius, segments, argb, DEFAULT_WIDTH);
    }

    /** A circle of {@code segments} lines around {@code center}, in the plane whose axis is {@code normal}. */
    public void drawOutlinedCircle(class_243 center, class_243 normal, double radius, int segments, int argb, float lineWidth) {
        class_243 n = normal.method_1029();
        // Any axis not parallel to the normal gives the plane's first direction.
        class_243 helper = Math.abs(n.field_1351) < 0.99 ? new class_243(0, 1, 0) : new class_243(1, 0, 0);
        class_243 u = n.method_1036(helper).method_1029();
        class_243 v = n.method_1036(u);
        int steps = Math.max(3, segments);
        class_243 prev = center.method_1019(u.method_1021(radius));
        for (int i = 1; i <= steps; i++) {
            double a = Math.PI * 2 * i / steps;
            class_243 next = center.method_1019(u.method_1021(Math.cos(a) * radius).method_1019(v.method_1021(Math.sin(a) * radius)));
            class_12180.method_75546(prev, next, argb, lineWidth);
            prev = next;
        }
    }
}
