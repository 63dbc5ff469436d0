/*
 * Sends status lines to a sink under two limits: repeats of the same non-null key fold into one
 * line plus a count, and at most six lines go out in each ten-second window of the supplied clock.
 * report starts or extends a pending group; closePending, tick or the next different key ends it
 * and may emit a "(same again, n more)" line. Lines over budget are dropped and counted, and
 * onDropped is told the running count.
 */
package calridor.voice;

import java.util.function.Consumer;
import java.util.function.LongSupplier;

public final class TranscriptChat {

    public static final int CHAT_LINES_PER_WINDOW = 6;
    public static final long CHAT_WINDOW_NANOS = 10_000_000_000L;
    /**
     * Measured from the first line of a group, not from its latest repeat.
     */
    public static final long PENDING_FLUSH_NANOS = 3_000_000_000L;

    private final Consumer<String> sink;
    private final LongSupplier clock;
    private final Consumer<Integer> onDropped;

    private String pendingKey;
    private int pendingCount;
    private long pendingAtNanos;

    private long chatWindowStart;
    private int chatLines;
    private int suppressed;

    public TranscriptChat(Consumer<String> sink) {
        this(sink, System::nanoTime, dropped -> {});
    }

    public TranscriptChat(Consumer<String> sink, LongSupplier clock) {
        this(sink, clock, dropped -> {});
    }

    public TranscriptChat(Consumer<String> sink, LongSupplier clock, Consumer<Integer> onDropped) {
        this.sink = sink;
        this.clock = clock;
        this.onDropped = onDropped;
        // The first window starts at construction time.
        this.chatWindowStart = clock.getAsLong();
    }

    /**
     * Only a refused result, null text and blank text get a key, built from speaker and provider;
     * ordinary text gets null, so it never merges with the line before it.
     */
    public static String key(FlagDetector.Spoken spoken) {
        String who = spoken.who() + "|" + spoken.provider();
        if (!spoken.ok()) {
            return "refused|" + who;
        }
        if (spoken.text() == null) {
            return "notext|" + who;
        }
        if (spoken.text().isBlank()) {
            return "blank|" + who;
        }
        return null;
    }

    public void report(String key, String line) {
        // A matching key only bumps the count; nothing reaches the sink until the group closes.
        if (key != null && key.equals(pendingKey)) {
            pendingCount++;
            return;
        }
        closePending();
        // An over-budget line is dropped and leaves no pending group, so a following repeat is
        // reported as a new line.
        if (!spendChatBudget()) {
            return;
        }
        pendingKey = key;
        pendingCount = 1;
        pendingAtNanos = clock.getAsLong();
        sink.accept(line);
    }

    public void tick() {
        // With a first line at 0 s and repeats at 1 s and 2 s, a tick after 3 s emits "(same
        // again, 2 more)"; a group is not closed on time unless tick is called.
        if (pendingKey != null && clock.getAsLong() - pendingAtNanos > PENDING_FLUSH_NANOS) {
            closePending();
        }
    }

    public void closePending() {
        if (pendingKey == null) {
            return;
        }
        // The summary line spends budget like any other line; when it is refused, the repeat count
        // is discarded and only suppressed grows.
        if (pendingCount > 1 && spendChatBudget()) {
            sink.accept("(same again, " + (pendingCount - 1) + " more)");
        }
        pendingKey = null;
        pendingCount = 0;
        pendingAtNanos = 0L;
    }

    public void reset() {
        // Closing first lets a pending summary spend the old window's budget before the counters
        // are cleared.
        closePending();
        chatLines = 0;
        suppressed = 0;
        chatWindowStart = clock.getAsLong();
    }

    public int suppressed() {
        return suppressed;
    }

    public int pendingCount() {
        return pendingCount;
    }

    // Allows at most CHAT_LINES_PER_WINDOW lines per CHAT_WINDOW_NANOS; counts the rest as suppressed.
    private boolean spendChatBudget() {
        long now = clock.getAsLong();
        // Windows are fixed, not sliding: a new one starts at the first call more than ten seconds
        // after the last start, and suppressed restarts with it. Comparing differences keeps this
        // correct even when nanoTime values are negative.
        if (now - chatWindowStart > CHAT_WINDOW_NANOS) {
            chatWindowStart = now;
            chatLines = 0;
            suppressed = 0;
        }
        if (chatLines >= CHAT_LINES_PER_WINDOW) {
            // The seventh line in a window makes suppressed 1 and calls onDropped with 1.
            suppressed++;
            onDropped.accept(suppressed);
            return false;
        }
        chatLines++;
        return true;
    }
}
