/*
 * Keeps a snapshot of every entity from the client's field_1687, with its squared distance to
 * field_1724, its health and its type flags. It answers filtered queries and closest-match queries
 * over that snapshot. Each query first calls refresh, which rebuilds the list only when
 * field_1724.field_6012 differs from its value at the last rebuild.
 */
package calridor.util;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_310;

public class EntityCache {

    private static final List<CachedEntity> entries = new ArrayList<>();
    /**
     * Starts at -1 so that the first refresh rebuilds the list.
     */
    private static int lastRefreshAge = -1;

    public static class CachedEntity {
        public final class_1297 entity;
        public final double distSq;
        public final boolean isPlayer;
        public final boolean isLiving;
        public final float health;

        CachedEntity(class_1297 entity, double distSq) {
            this.entity = entity;
            this.distSq = distSq;
            this.isPlayer = entity instanceof class_1657;
            this.isLiving = entity instanceof class_1309;
            // Health is captured at snapshot time and is 0 for entities that are not class_1309.
            this.health = isLiving ? ((class_1309) entity).method_6032() : 0;
        }
    }

    public static void refresh() {
        class_310 client = class_310.method_1551();
        // With either field null, the previous snapshot stays in place and is served unchanged.
        if (client.field_1724 == null || client.field_1687 == null) return;

        int age = client.field_1724.field_6012;
        if (age == lastRefreshAge) return;
        lastRefreshAge = age;

        entries.clear();
        for (class_1297 e : client.field_1687.method_18112())
            entries.add(new CachedEntity(e, client.field_1724.method_5858(e)));
    }

    public static List<CachedEntity> getAll() {
        refresh();
        // Returns the cache list itself, whose contents a later rebuild clears and refills.
        return entries;
    }

    public static CachedEntity getClosest(Predicate<CachedEntity> filter) {
        refresh();
        CachedEntity best = null;
        double bestD = Double.MAX_VALUE;

        // The strict < keeps the first entry among equal distances. Returns null when nothing
        // passes the filter.
        for (CachedEntity ce : entries)
            if (filter.test(ce) && ce.distSq < bestD) {
                bestD = ce.distSq;
                best = ce;
            }

        return best;
    }

    public static List<CachedEntity> getAll(Predicate<CachedEntity> filter) {
        refresh();
        List<CachedEntity> result = new ArrayList<>();
        for (CachedEntity ce : entries)
            if (filter.test(ce))
                result.add(ce);
        return result;
    }
}
