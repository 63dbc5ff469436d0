package calridor.voice;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.LongSupplier;

/**
 * A clip's transcript: what was said, and who said it.
 *
 * <p>Recognised sentences are kept in a bounded ring - at most {@link #MAX_LINES} lines, none older
 * than {@link #MAX_AGE_NANOS} - from which {@link #between} picks the lines for one clip.
 * {@link #files} and {@link #backfillFiles} turn lines into the text files stored in a clip.
 */
public final class ClipTranscript {

    /** The most lines the ring holds. */
    public static final int MAX_LINES = 200;

    /** Lines that ended longer ago than this are dropped from the ring. */
    public static final long MAX_AGE_NANOS = 120_000_000_000L;

    private static final long SECOND_NANOS = 1_000_000_000L;

    /** Longer lines are cut to this many characters when written out. */
    private static final int MAX_LINE_CHARS = 400;

    /**
     * {@code atNanos} is when the sentence started (what a timecode points at); {@code endNanos} is
     * when it stopped.
     */
    public record Line(long atNanos, long endNanos, UUID id, String speaker, String text) {}

    /** One speaker's whole contribution to a clip. */
    public record Player(UUID id, String name, String text) {}

    /**
     * One transcript file's content. {@code id} and {@code speaker} are {@code null} for the file
     * that holds everyone's lines.
     */
    public record Entry(UUID id, String speaker, String text) {}

    /**
     * Held in insertion order and guarded by this; every instance method is synchronized.
     */
    private final ArrayDeque<Line> lines = new ArrayDeque<>();
    private final LongSupplier clock;

    public ClipTranscript() {
        this(System::nanoTime);
    }

    /** Tests can drive the clock; the default is {@link System#nanoTime}. */
    public ClipTranscript(LongSupplier clock) {
        this.clock = clock;
    }

    /**
     * Records a finished sentence and trims the ring. Lines without an id, speaker or text are
     * ignored.
     *
     * @param atNanos the sentence's start, for timecodes
     * @param endNanos the sentence's stop; raised to at least {@code atNanos + 1}
     */
    public synchronized void add(long atNanos, long endNanos, UUID id, String speaker, String text) {
        if (id == null || speaker == null || speaker.isBlank() || text == null || text.isBlank()) {
            return;
        }
        // A zero-length or backwards span becomes one nanosecond, so the line still overlaps any
        // window that contains its start.
        lines.addLast(new Line(atNanos, Math.max(endNanos, atNanos + 1), id, speaker, text));
        long cutoff = clock.getAsLong() - MAX_AGE_NANOS;
        // The count cap and the age test share this loop. With an age limit of 120 s, a line that
        // ended 121 s ago goes. Only the head is tested, so a stale line behind a newer one waits
        // until it reaches the front.
        while (lines.size() > MAX_LINES || (!lines.isEmpty() && lines.peekFirst().endNanos() < cutoff)) {
            lines.removeFirst();
        }
    }

    /**
     * Lines overlapping {@code [t0, t1)}, oldest first: those with {@code end > t0 && start < t1}.
     */
    public synchronized List<Line> between(long t0, long t1) {
        List<Line> out = new ArrayList<>();
        for (Line line : lines) {
            if (line.endNanos() > t0 && line.atNanos() < t1) {
                out.add(line);
            }
        }
        // Lines are held in add order, which can differ from start order, so the copy is sorted by
        // start.
        out.sort(Comparator.comparingLong(Line::atNanos));
        return out;
    }

    public synchronized int size() {
        return lines.size();
    }

    public synchronized void clear() {
        lines.clear();
    }

    /**
     * The transcript files for one clip: everyone's lines first, then one entry per speaker in
     * {@code window}. Lines are timecoded {@code [mm:ss.s]} from {@code startNanos}. Empty when the
     * window is empty.
     */
    public static List<Entry> files(long startNanos, List<Line> window) {
        if (window == null || window.isEmpty()) {
            return List.of();
        }
        List<Entry> out = new ArrayList<>();
        StringBuilder all = new StringBuilder();
        all.append(header(null, true));
        for (Line line : window) {
            // Timecodes are relative to startNanos. A line that began before it stamps as 00:00.0.
            all.append('[').append(stamp(line.atNanos() - startNanos)).append("] ")
                    .append(line.speaker()).append(": \"").append(flat(line.text())).append("\"\n");
        }
        out.add(new Entry(null, null, all.toString()));

        // Keyed by id, not name. The first name seen for an id labels its file, and files follow
        // the order of first appearance.
        Map<UUID, String> speakers = new LinkedHashMap<>();
        for (Line line : window) {
            speakers.putIfAbsent(line.id(), line.speaker());
        }
        for (Map.Entry<UUID, String> speaker : speakers.entrySet()) {
            StringBuilder one = new StringBuilder();
            one.append(header(speaker.getValue(), true));
            for (Line line : window) {
                if (!speaker.getKey().equals(line.id())) {
                    continue;
                }
                one.append('[').append(stamp(line.atNanos() - startNanos)).append("] \"")
                        .append(flat(line.text())).append("\"\n");
            }
            out.add(new Entry(speaker.getKey(), speaker.getValue(), one.toString()));
        }
        return out;
    }

    /**
     * Transcript files for a clip transcribed after it was saved, so without timecodes: everyone's
     * text first, then one entry per player. Players with no id or no text are left out.
     */
    public static List<Entry> backfillFiles(List<Player> players) {
        List<Player> said = new ArrayList<>();
        if (players != null) {
            for (Player player : players) {
                if (player.id() != null && player.text() != null && !player.text().isBlank()) {
                    said.add(player);
                }
            }
        }
        if (said.isEmpty()) {
            return List.of();
        }

        List<Entry> out = new ArrayList<>();
        StringBuilder all = new StringBuilder();
        all.append(header(null, false));
        for (Player player : said) {
            all.append(player.name()).append(": \"").append(flat(player.text())).append("\"\n");
        }
        out.add(new Entry(null, null, all.toString()));
        for (Player player : said) {
            StringBuilder one = new StringBuilder();
            one.append(header(player.name(), false));
            one.append('"').append(flat(player.text())).append("\"\n");
            out.add(new Entry(player.id(), player.name(), one.toString()));
        }
        return out;
    }

    /** What {@code info.txt}'s {@code transcript=} field records about this clip. */
    public static String summary(int speakers) {
        // 0 gives "all.txt"; 3 gives "all.txt + 3 speaker file(s)".
        return speakers == 0 ? "all.txt" : "all.txt + " + speakers + " speaker file(s)";
    }

    /**
     * Returns {@code info} with its {@code transcript=} line replaced, or inserted before the first
     * blank line (or at the end) when there is none.
     */
    public static String withTranscriptLine(String info, int speakers) {
        String value = summary(speakers);
        String line = "transcript=" + value;
        // A limit of -1 keeps trailing empty strings, so joining gives back the original text,
        // trailing newline included.
        List<String> lines = new ArrayList<>(List.of((info == null ? "" : info).split("\n", -1)));
        for (int i = 0; i < lines.size(); i++) {
            // Only the first transcript= line is replaced. The match must start at column 0, so "
            // transcript=" does not match.
            if (lines.get(i).startsWith("transcript=")) {
                lines.set(i, line);
                return String.join("\n", lines);
            }
        }
        int at = lines.size();
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).isBlank()) {
                at = i;
                break;
            }
        }
        // Example: "created=x\nserver=y\n" splits into three lines, the last empty, so the result
        // is "created=x\nserver=y\ntranscript=...\n".
        lines.add(at, line);
        return String.join("\n", lines);
    }

    private static String header(String speaker, boolean timed) {
        StringBuilder sb = new StringBuilder();
        sb.append("SVClip transcript");
        if (speaker != null) {
            sb.append(" - ").append(speaker);
        }
        sb.append("\nA speech recogniser's guess at what was said in this clip, not a quote:\n");
        sb.append("words can be wrong, missing or invented. Listen to the audio before you act on it.\n");
        sb.append(timed ? "Timecodes are from the start of the clip.\n\n"
                : "No timecodes: this clip was saved before transcripts existed, so there is no\n"
                        + "record of when anything was said in it. One block per person, in full.\n\n");
        return sb.toString();
    }

    private static String stamp(long nanos) {
        double seconds = Math.max(0, nanos / 1e9);
        int whole = (int) (seconds / 60);
        // 5.5 s gives "00:05.5" and 75.2 s gives "01:15.2". Negative offsets clamp to zero.
        return String.format(Locale.ROOT, "%02d:%04.1f", whole, seconds - whole * 60);
    }

    private static String flat(String text) {
        String one = text.replaceAll("\\s+", " ").trim();
        // Whitespace runs, newlines included, become one space so each line stays on one line.
        // Anything over 400 characters is cut to 400 and ends in "...".
        return one.length() <= MAX_LINE_CHARS ? one : one.substring(0, MAX_LINE_CHARS) + "...";
    }
}
