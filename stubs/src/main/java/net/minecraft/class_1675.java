package net.minecraft;

import java.util.Optional;
import java.util.function.Predicate;

/** Stand-in of the host (Minecraft's ProjectileUtil, intermediary class_1675): a ray against the client world's entities. */
public final class class_1675 {
    private class_1675() {}

    /** raycast(entity, min, max, box, predicate, maxDistanceSquared): nearest entity box in the box the segment enters. */
    public static class_3966 method_18075(class_1297 entity, class_243 min, class_243 max, class_238 box,
                                          Predicate<class_1297> predicate, double maxDistance) {
        class_638 world = class_310.method_1551().field_1687;
        if (world == null) return null;
        double best = maxDistance;
        class_3966 hit = null;
        for (class_1297 e : world.method_18112()) {
            if (e == entity || !predicate.test(e)) continue;
            // Boxes are not grown by the targeting margin, nor is a ray starting inside a box a
            // zero-distance hit, unlike the game.
            class_238 b = e.method_5829();
            if (b.field_1320 < box.field_1323 || b.field_1323 > box.field_1320 || b.field_1325 < box.field_1322
                    || b.field_1322 > box.field_1325 || b.field_1324 < box.field_1321 || b.field_1321 > box.field_1324) continue;
            Optional<class_243> p = b.method_992(min, max);
            if (p.isEmpty()) continue;
            double d = min.method_1025(p.get());
            if (d < best || best == 0.0) {
                best = d;
                hit = new class_3966(e, p.get());
            }
        }
        return hit;
    }
}
