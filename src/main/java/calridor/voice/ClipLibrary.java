package calridor.voice;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.minecraft.class_310;

import calridor.util.Log;

/**
 * The saved voice clips in the game directory's {@code calridor/clips/}, read for display. Each clip
 * is a zip whose {@code info.txt} describes it.
 *
 * <p><b>Thread model.</b> Scanning opens every archive in the folder, so it never runs on the render
 * thread. A single reused worker thread scans instead, and callers read whatever the last finished
 * scan left in {@link #clips()}.
 *
 * <p><b>Safety.</b> Scans never raise: a clip that cannot be read comes back with
 * {@code meta == null}. The only action that changes anything on disk is {@link #delete(Path)}.
 */
public final class ClipLibrary {

    /** One line of a clip's {@code track} index: whose audio is in the zip, and how much of it. */
    public record Speaker(String name, String uuid, double seconds, boolean self, String file) {}

    /**
     * Everything {@code info.txt} says about one clip. {@link #transcript} is empty until a
     * transcript has been written for the clip.
     */
    public record ClipMeta(String created, double duration, double speech, String server,
            String dimension, String source, String flag, List<Speaker> speakers,
            String transcript) {

        /**
         * A blank flag counts as unflagged. parse already stores a flag of "none" as empty, so
         * both read as not flagged.
         */
        public boolean flagged() {
            return flag != null && !flag.isBlank();
        }

        /** Whether a transcript has been written for this clip. */
        public boolean hasTranscript() {
            // A transcript of "none", in any case, counts as no transcript.
            return transcript != null && !transcript.isBlank() && !transcript.equalsIgnoreCase("none");
        }
    }

    /**
     * One zip on disk. {@code size} is its size on disk. A {@code null} {@code meta} means the
     * archive could not be read (it is locked, truncated or has no {@code info.txt}).
     */
    public record SavedClip(Path file, String name, long size, long modified, ClipMeta meta) {
        public boolean readable() {
            return meta != null;
        }
    }

    private static final ClipLibrary INSTANCE = new ClipLibrary();

    public static ClipLibrary get() {
        return INSTANCE;
    }

    /** The single worker, reused for every scan and delete so none of them leaves a thread behind. */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "calridor-svclip-scan");
        t.setDaemon(true);
        return t;
    });

    /**
     * Written only on the worker and read on the render thread. Every value is an immutable list,
     * so readers never see a list change under them.
     */
    private volatile List<SavedClip> clips = List.of();
    private volatile boolean scanning;

    private ClipLibrary() {
    }

    /** The clips folder; an absent folder means no clips yet. */
    public static Path dir() {
        return class_310.method_1551().field_1697.toPath()
                .resolve("calridor").resolve("clips");
    }

    // ── naming ──

    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss");
    private static final DateTimeFormatter DISPLAY = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** Filesystem-safe local timestamp for a new clip's file name. */
    public static String stamp() {
        return LocalDateTime.now().format(STAMP);
    }

    /** Local timestamp for display, such as {@code 2024-01-31 13:45:07}; not meant for file names. */
    public static String stampDisplay() {
        return LocalDateTime.now().format(DISPLAY);
    }

    /**
     * A free archive path in {@code folder} for {@code base}, with {@code " (2)"} and up appended
     * on a collision, so the result never names an existing file.
     */
    public static Path freePath(Path folder, String base) {
        // With clip.zip and clip (2).zip present, the result is clip (3).zip.
        Path candidate = folder.resolve(base + ".zip");
        int n = 2;
        while (java.nio.file.Files.exists(candidate)) {
            candidate = folder.resolve(base + " (" + n++ + ").zip");
        }
        return candidate;
    }

    /**
     * Whether a clip is flagged by its file name - {@code flagged-...} or {@code flagged ...}.
     * Only the dash and the plain space are recognised as separators.
     */
    public static boolean namedFlagged(Path file) {
        String name = file.getFileName().toString();
        // Case-sensitive, so "Flagged-x.zip" and "flagged_x.zip" do not count.
        return name.startsWith("flagged-") || name.startsWith("flagged ");
    }

    // ── reading, off the render thread ──

    public List<SavedClip> clips() {
        return clips;
    }

    public boolean scanning() {
        return scanning;
    }

    /**
     * Rebuilds the list on the worker thread and swaps in the result; the caller keeps drawing the
     * old list until then. Calls made while a scan is running are ignored.
     */
    public void refresh() {
        // Repeated calls fold into the scan already running instead of queueing more work on the
        // worker.
        if (scanning) {
            return;
        }
        scanning = true;
        worker.execute(() -> {
            List<SavedClip> found;
            try {
                found = scan();
            } catch (Throwable t) {
                Log.warn("[SVClip] could not read the clips folder", t);
                found = List.of();
            }
            // clips is written before scanning is cleared, so a reader that sees scanning() turn
            // false also sees the new list. A failed scan shows an empty list, not the previous
            // one.
            clips = found;
            scanning = false;
        });
    }

    /** Deletes one clip on the worker thread and rebuilds the list. */
    public void delete(Path file) {
        // Uses the same single worker as refresh, so this delete and its rescan never overlap
        // another scan. If the rescan fails, the previous list stays. The scanning flag is never
        // touched here.
        worker.execute(() -> {
            try {
                java.nio.file.Files.deleteIfExists(file);
            } catch (IOException e) {
                // A clip that will not delete is locked open somewhere; the rebuilt list shows it.
                Log.warn("[SVClip] could not delete " + file, e);
            }
            try {
                clips = scan();
            } catch (Throwable t) {
                Log.warn("[SVClip] could not read the clips folder", t);
            }
        });
    }

    private List<SavedClip> scan() {
        Path folder = dir();
        if (!java.nio.file.Files.isDirectory(folder)) {
            return List.of();
        }
        List<SavedClip> found = new ArrayList<>();
        try (DirectoryStream<Path> stream = java.nio.file.Files.newDirectoryStream(folder, "*.zip")) {
            for (Path file : stream) {
                try {
                    // readMeta turns its own failures into null, so a corrupt archive is still
                    // listed. Only a failed size or timestamp read drops the entry.
                    found.add(new SavedClip(file, file.getFileName().toString(),
                            java.nio.file.Files.size(file),
                            java.nio.file.Files.getLastModifiedTime(file).toMillis(),
                            readMeta(file)));
                } catch (IOException e) {
                    // This one archive is unreadable; keep the rest of the library visible.
                    Log.warn("[SVClip] could not read " + file, e);
                }
            }
        } catch (IOException e) {
            // Entries gathered before a listing error are kept and still sorted.
            Log.warn("[SVClip] could not list the clips folder", e);
        }
        // Newest first.
        found.sort(Comparator.comparingLong(SavedClip::modified).reversed());
        return List.copyOf(found);
    }

    // ── reading an archive ──

    /**
     * Opens one clip and parses its {@code info.txt}. Returns {@code null} when the file is not a
     * readable archive, or has no {@code info.txt}.
     */
    public static ClipMeta readMeta(Path file) {
        // The charset here applies to entry names only; the content of info.txt is decoded below.
        // A ZipException is an IOException, so a file that is not a zip ends in the null return.
        try (ZipFile zip = new ZipFile(file.toFile(), StandardCharsets.UTF_8)) {
            ZipEntry info = zip.getEntry("info.txt");
            if (info == null) {
                return null;
            }
            String text = new String(zip.getInputStream(info).readAllBytes(), StandardCharsets.UTF_8);
            return parse(text);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Parses {@code info.txt} as {@code key=value} lines. Unknown keys are ignored; {@code track}
     * lines are split on {@code |} into name, uuid, seconds, file and an optional {@code self}.
     */
    private static ClipMeta parse(String text) {
        String created = "";
        String server = "";
        String dimension = "";
        String source = "";
        String flag = "";
        String transcript = "";
        double duration = 0;
        double speech = 0;
        List<Speaker> speakers = new ArrayList<>();

        // Lines are split on "\n" only, but key and value are trimmed, so a CRLF file parses the
        // same. A repeated key keeps its last value; only track lines accumulate.
        for (String lineText : text.split("\n")) {
            int eq = lineText.indexOf('=');
            // Skips lines with no '=' and lines with an empty key, such as "=x".
            if (eq <= 0) {
                continue;
            }
            String key = lineText.substring(0, eq).trim();
            String value = lineText.substring(eq + 1).trim();
            switch (key) {
                case "created" -> created = value;
                case "server" -> server = value;
                case "dimension" -> dimension = value;
                case "source" -> source = value;
                // Stored as empty so flagged() only needs a blank test.
                case "flag" -> flag = value.equalsIgnoreCase("none") ? "" : value;
                case "duration" -> duration = number(value);
                case "speech" -> speech = number(value);
                case "transcript" -> transcript = value;
                case "track" -> {
                    // Example: "name|uuid|12.5|track.ogg|self" gives seconds 12.5 and self true.
                    // With only four fields, self is false.
                    String[] parts = value.split("\\|");
                    if (parts.length < 4) {
                        // Inside the switch this continues the line loop, so a track line with
                        // fewer than four fields is dropped.
                        continue;
                    }
                    speakers.add(new Speaker(
                            parts[0].trim(),
                            parts[1].trim(),
                            number(parts[2].trim()),
                            parts.length > 4 && parts[4].trim().equalsIgnoreCase("self"),
                            parts[3].trim()));
                }
                default -> {
                }
            }
        }
        return new ClipMeta(created, duration, speech, server, dimension, source, flag,
                List.copyOf(speakers), transcript);
    }

    private static double number(String s) {
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            // A malformed number must not cost the clip its place in the list.
            return 0;
        }
    }

    /** {@code "0:47"} - a clip's length as the list shows it. */
    public static String duration(double seconds) {
        // Rounds to whole seconds and clamps negatives to zero. 47.4 gives "0:47"; 125 gives
        // "2:05".
        int total = (int) Math.max(0, Math.round(seconds));
        return String.format(Locale.ROOT, "%d:%02d", total / 60, total % 60);
    }

    /** A file size for the list: {@code "412 KB"}, {@code "18.3 MB"}. */
    public static String size(long bytes) {
        // Uses 1024-based units. 1023 gives "1023 B", 1536 gives "2 KB", and 5242880 gives "5.0
        // MB". Locale.ROOT keeps the decimal point a dot.
        if (bytes < 1024) {
            return bytes + " B";
        }
        if (bytes < 1024 * 1024) {
            return String.format(Locale.ROOT, "%.0f KB", bytes / 1024.0);
        }
        return String.format(Locale.ROOT, "%.1f MB", bytes / (1024.0 * 1024.0));
    }
}
