package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** Stand-in of the host (Minecraft's VoxelShape, intermediary class_265): a list of boxes, block-local unless offset. */
public class class_265 {
    public final List<class_238> boxes;

    public class_265(List<class_238> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    /** isEmpty */
    public boolean method_1110() { return boxes.isEmpty(); }

    /** The same boxes moved by pos (world coordinates). */
    class_265 offset(class_2338 pos) {
        List<class_238> out = new ArrayList<>();
        for (class_238 b : boxes) out.add(b.method_997(class_243.method_24954(pos)));
        return new class_265(out);
    }

    /** raycast(start, end, pos): the nearest entry into the shape placed at pos, or null */
    public class_3965 method_1092(class_243 start, class_243 end, class_2338 pos) {
        class_243 d = end.method_1020(start);
        if (boxes.isEmpty() || d.method_1027() < 1.0E-7) return null;
        double best = 2;
        int face = -1;
        for (class_238 b : offset(pos).boxes) {
            if (start.field_1352 >= b.field_1323 && start.field_1352 < b.field_1320 && start.field_1351 >= b.field_1322
                    && start.field_1351 < b.field_1325 && start.field_1350 >= b.field_1321 && start.field_1350 < b.field_1324)
                return new class_3965(start, class_2350.method_10142(d.field_1352, d.field_1351, d.field_1350).method_10153(), pos, true);
            double[] hit = b.entry(start, end);
            if (hit != null && hit[0] < best) { best = hit[0]; face = (int) hit[1]; }
        }
        return face < 0 ? null : new class_3965(start.method_1019(d.method_1021(best)), class_2350.values()[face], pos, false);
    }

    @Override
    public String toString() { return "Shape" + boxes; }
}
