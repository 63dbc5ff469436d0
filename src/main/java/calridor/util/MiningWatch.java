package calridor.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class MiningWatch {
    public static final int TOLERANCE = 2;
    public static final int MIN_HOLD_TICKS = 40;
    public static final int TTL_TICKS = 1200;
    public static final int RADIUS = 1;

    public record Sample(long pos, int blockKey, int x, int y, int z, int expectedTicks,
                         boolean attacking, boolean toolValid, boolean sameStack) {
    }

    private static final class Refused {
        final int x;
        final int y;
        final int z;
        final int blockKey;
        final long at;

        Refused(int x, int y, int z, int blockKey, long at) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.blockKey = blockKey;
            this.at = at;
        }
    }

    private final Map<Long, Refused> refused = new HashMap<>();
    private long attemptPos = Long.MIN_VALUE;
    private int attemptBlockKey;
    private int heldTicks;
    private int attemptExpected;

    public boolean observe(Sample s, long now) {
        forgetExpired(now);

        if (s == null || !s.attacking() || !s.toolValid() || s.expectedTicks() <= 0) {
            resetAttempt();

            return false;
        }

        if (s.pos() != attemptPos || s.blockKey() != attemptBlockKey || !s.sameStack()) {
            attemptPos = s.pos();
            attemptBlockKey = s.blockKey();
            attemptExpected = s.expectedTicks();
            heldTicks = 0;
        }

        attemptExpected = Math.max(attemptExpected, s.expectedTicks());
        if (++heldTicks < Math.max(MIN_HOLD_TICKS, attemptExpected * TOLERANCE)) {
            return false;
        }

        heldTicks = 0;
        Refused known = refused.get(s.pos());
        if (known != null && known.blockKey == s.blockKey) {
            return false;
        }

        refused.put(s.pos(), new Refused(s.x(), s.y(), s.z(), s.blockKey(), now));

        return true;
    }

    public boolean isRefused(int x, int y, int z, int blockKey, long now) {
        if (refused.isEmpty()) {
            return false;
        }

        boolean found = false;
        Iterator<Refused> it = refused.values().iterator();
        while (it.hasNext()) {
            Refused r = it.next();
            if (now - r.at >= TTL_TICKS) {
                it.remove();
                continue;
            }

            if (r.blockKey == blockKey
                    && Math.abs(r.x - x) <= RADIUS
                    && Math.abs(r.y - y) <= RADIUS
                    && Math.abs(r.z - z) <= RADIUS) {
                found = true;
            }
        }

        return found;
    }

    public void clear() {
        refused.clear();
        resetAttempt();
    }

    public int size() {
        return refused.size();
    }

    private void resetAttempt() {
        attemptPos = Long.MIN_VALUE;
        attemptBlockKey = 0;
        heldTicks = 0;
        attemptExpected = 0;
    }

    private void forgetExpired(long now) {
        if (refused.isEmpty()) {
            return;
        }

        Iterator<Refused> it = refused.values().iterator();
        while (it.hasNext()) {
            if (now - it.next().at >= TTL_TICKS) {
                it.remove();
            }
        }
    }
}
