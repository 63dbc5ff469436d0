package calridor.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1297;
import net.minecraft.class_238;

public class PositionTracker {
    private static final int HISTORY = 40;
    private static final Map<Integer, Entry[]> history = new ConcurrentHashMap<>();

    public static void record(class_1297 entity) {
        if (entity == null || !entity.method_5805()) {
            return;
        }
        int id = entity.method_5628();
        Entry[] buf = history.computeIfAbsent(id, k -> new Entry[HISTORY]);
        int idx = (int) ((System.currentTimeMillis() / 50L) % HISTORY);
        buf[idx] = new Entry(entity.method_23317(), entity.method_23318(), entity.method_23321(),
                entity.method_5829());
    }

    public static Entry getEntry(class_1297 entity, int ticksBack) {
        Entry[] buf = history.get(entity.method_5628());
        if (buf == null) {
            return null;
        }
        long target = System.currentTimeMillis() - ticksBack * 50L;
        Entry best = null;
        long bestDiff = Long.MAX_VALUE;
        for (int i = 0; i < HISTORY; i++) {
            Entry e = buf[i];
            if (e == null) {
                continue;
            }
            long diff = Math.abs(e.time - target);
            if (diff < bestDiff) {
                bestDiff = diff;
                best = e;
            }
        }
        return best;
    }

    public static class_238 getInterpolated(class_1297 entity, int ticksBack) {
        Entry e1 = getEntry(entity, ticksBack);
        Entry e2 = getEntry(entity, ticksBack + 1);
        if (e1 == null) {
            return null;
        }
        if (e2 == null || e2 == e1) {
            return e1.box;
        }
        double frac = 0.5;
        double minX = e1.box.field_1323 + (e2.box.field_1323 - e1.box.field_1323) * frac;
        double minY = e1.box.field_1322 + (e2.box.field_1322 - e1.box.field_1322) * frac;
        double minZ = e1.box.field_1321 + (e2.box.field_1321 - e1.box.field_1321) * frac;
        double maxX = e1.box.field_1320 + (e2.box.field_1320 - e1.box.field_1320) * frac;
        double maxY = e1.box.field_1325 + (e2.box.field_1325 - e1.box.field_1325) * frac;
        double maxZ = e1.box.field_1324 + (e2.box.field_1324 - e1.box.field_1324) * frac;
        return new class_238(minX, minY, minZ, maxX, maxY, maxZ);
    }

    public static List<Entry> getTrail(class_1297 entity, int maxAge) {
        List<Entry> trail = new ArrayList<>();
        Entry[] buf = history.get(entity.method_5628());
        if (buf == null) {
            return trail;
        }
        long cutoff = System.currentTimeMillis() - maxAge * 50L;
        for (Entry e : buf) {
            if (e != null && e.time >= cutoff) {
                trail.add(e);
            }
        }
        trail.sort((a, b) -> Long.compare(a.time, b.time));
        return trail;
    }

    public static void remove(int id) {
        history.remove(id);
    }

    public static class Entry {
        public final double x;
        public final double y;
        public final double z;
        public final class_238 box;
        public final long time;

        Entry(double x, double y, double z, class_238 box) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.box = box;
            this.time = System.currentTimeMillis();
        }
    }
}
