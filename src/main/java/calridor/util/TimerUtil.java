package calridor.util;

/** Millisecond stopwatch, started at construction and restarted by {@link #reset()}. */
public class TimerUtil {
    private long start = System.currentTimeMillis();

    public void reset() {
        start = System.currentTimeMillis();
    }

    public boolean hasElapsed(long ms) {
        return System.currentTimeMillis() - start >= ms;
    }
}
