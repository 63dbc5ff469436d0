/*
 * Builds one sorted, immutable snapshot of playable music from two sources. The first is the music
 * events in Minecraft's sounds.json, keyed by sound name. The second is the Ogg files in the
 * player's folder, keyed by the SHA-256 of their contents. scan runs both passes against one
 * IndexFile that caches hashes and durations on disk, writes it back once, and swaps the new list
 * and map into volatile fields that every writer replaces wholesale. soundSet encodes a key and
 * start offset into a resource path that openSeeked parses back to stream the bytes. Background
 * scans and duration lookups share one single-threaded worker, so they run one at a time.
 */
package calridor.music;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.class_1111;
import net.minecraft.class_1146;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;
import net.minecraft.class_3300;
import net.minecraft.class_4234;

import calridor.util.Log;

/**
 * The library: Minecraft's own music plus anything the player drops into
 * {@code calridor/music/} in the game directory as an Ogg, all in one list. Scans
 * produce a fresh copy that is swapped in.
 */
public final class MusicLibrary {

    /** The namespace the player's own files play under. */
    public static final String NAMESPACE = "calridor_music";

    /** Larger files are not loaded. */
    private static final long MAX_TRACK_BYTES = 64L << 20;

    /**
     * Eager singleton: get is the only way in, so all callers share the same snapshots, worker and
     * pending set.
     */
    private static final MusicLibrary INSTANCE = new MusicLibrary();

    /**
     * One daemon thread serves both reload and requestDuration, so a queued duration lookup waits
     * behind a running scan, and the thread does not keep the JVM alive on exit.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "calridor-music");
        t.setDaemon(true);
        return t;
    });

    /**
     * The list and map are replaced as whole immutable copies rather than edited, which is why
     * volatile is enough for readers on other threads to see a complete snapshot.
     */
    private volatile List<MusicTrack> tracks = List.of();
    private volatile Map<String, MusicTrack> byKey = Map.of();
    /**
     * Set by reload before the task is queued and cleared in its finally block; reloadBlocking
     * leaves it untouched.
     */
    private volatile boolean scanning;
    /**
     * Wall-clock time of the last swap made by a scan; a caller that remembers the previous value
     * can compare against it to detect a new list.
     */
    private volatile long scanStamp;

    private MusicLibrary() { }

    public static MusicLibrary get() { return INSTANCE; }

    /** The folder players drop Oggs into, created on first use. */
    public Path dir() {
        // Creates the folder on every call; if that fails the warning is logged and the path is
        // still returned, so a later listing reports its own error.
        Path p = class_310.method_1551().field_1697.toPath()
                .resolve("calridor").resolve("music");
        try { Files.createDirectories(p); } catch (IOException e) {
            Log.warn("[Music] could not create the music folder", e);
        }
        return p;
    }

    private Path indexPath() {
        // Same base directory as dir(), one level up, as calridor/music-index.json; this path is
        // read afresh on each scan and each duration lookup.
        return class_310.method_1551().field_1697.toPath()
                .resolve("calridor").resolve("music-index.json");
    }

    public List<MusicTrack> tracks() { return tracks; }

    /**
     * Keys are vanilla sound names or, for imported files, lowercase hex SHA-256 strings; an
     * unknown key returns null.
     */
    public MusicTrack byKey(String key) { return byKey.get(key); }

    /** True while a scan is running. */
    public boolean scanning() { return scanning; }

    /** Updated after every successful scan, so views know to rebuild. */
    public long scanStamp() { return scanStamp; }

    /** Rescans on the worker thread and swaps the result in. Harmless to call twice. */
    public void reload() {
        // Checked and set on the calling thread before queuing, so a second call while a scan is
        // queued or running returns at once instead of queuing another.
        if (this.scanning) return;
        this.scanning = true;
        this.worker.execute(() -> {
            try {
                ScanResult result = this.scan();
                // The assignments happen only after scan returns a full result; on an exception
                // the previous snapshot and stamp stay in place.
                this.tracks = result.tracks;
                this.byKey = result.byKey;
                this.scanStamp = System.currentTimeMillis();
            } catch (Throwable t) {
                Log.warn("[Music] scan failed", t);
            } finally {
                this.scanning = false;
            }
        });
    }

    /** Scans on the calling thread. */
    public void reloadBlocking() {
        try {
            ScanResult result = this.scan();
            this.tracks = result.tracks;
            this.byKey = result.byKey;
            this.scanStamp = System.currentTimeMillis();
        } catch (Throwable t) {
            Log.warn("[Music] scan failed", t);
        }
    }

    // ── Scanning ────────────────────────────────────────────────────────────

    private record ScanResult(List<MusicTrack> tracks, Map<String, MusicTrack> byKey) { }

    /**
     * Vanilla entries go in first, and scanImported skips any hash already in the map; the index
     * collects new hashes and durations from scanImported and is written once after both passes.
     */
    private ScanResult scan() {
        IndexFile index = IndexFile.read(this.indexPath());
        List<MusicTrack> all = new ArrayList<>();
        Map<String, MusicTrack> map = new LinkedHashMap<>();

        this.scanVanilla(index, all, map);
        this.scanImported(index, all, map);

        index.write(this.indexPath());

        // Sorting by group label and then title gives an alphabetical order by label (Credits
        // before Imported before Overworld), not the groupRank order used while collecting.
        all.sort(Comparator.comparing(MusicTrack::group)
                .thenComparing(MusicTrack::title));
        // List.copyOf and Map.copyOf give unmodifiable copies, so the published snapshot cannot be
        // changed through tracks() or by later edits to the working collections.
        return new ScanResult(List.copyOf(all), Map.copyOf(map));
    }

    /**
     * Walks the music events in {@code minecraft:sounds.json} instead of guessing at
     * file names. Group membership follows the event itself.
     */
    private void scanVanilla(IndexFile index, List<MusicTrack> out, Map<String, MusicTrack> map) {
        class_310 mc = class_310.method_1551();
        // Without a client or resource manager there is nothing to read, so the vanilla pass adds
        // no tracks and only imported files are listed.
        class_3300 resources = mc == null ? null : mc.method_1478();
        if (resources == null) return;

        JsonObject root = null;
        try {
            Optional<class_3298> resource = resources
                    .method_14486(class_2960.method_60655("minecraft", "sounds.json"));
            if (resource.isPresent()) {
                try (var in = resource.get().method_14482()) {
                    root = JsonParser.parseString(
                            new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                }
            }
        } catch (Throwable t) {
            Log.warn("[Music] could not read sounds.json", t);
        }
        // A missing or unparsable sounds.json is logged above and likewise yields no vanilla
        // tracks instead of throwing.
        if (root == null) return;

        List<String> events = new ArrayList<>();
        for (String key : root.keySet()) {
            // The prefix also matches music_disc.* record events, which groupRank and groupLabel
            // treat as their own group.
            if (key.startsWith("music")) events.add(key);
        }
        // Events are visited by groupRank, then by name, which decides which event claims a sound
        // that several events list. A sound under both music.game (rank 0) and music.creative
        // (rank 7) is labelled Overworld.
        events.sort(Comparator.<String>comparingInt(MusicLibrary::groupRank)
                .thenComparing(s -> s));

        // Shared across all events and nested calls, so each sound name yields at most one track.
        Set<String> claimed = ConcurrentHashMap.newKeySet();
        for (String event : events) {
            this.collect(event, event, root, claimed, out, map, index);
        }
    }

    /**
     * Recursive walk of one event's sounds array. primaryEvent stays fixed through the recursion,
     * so sounds reached through a nested event entry take the outer event's group label.
     */
    private void collect(String eventId, String primaryEvent, JsonObject root, Set<String> claimed,
                         List<MusicTrack> out, Map<String, MusicTrack> map, IndexFile index) {
        JsonElement element = root.get(eventId);
        if (element == null || !element.isJsonObject()) return;
        JsonArray sounds = element.getAsJsonObject().has("sounds")
                ? element.getAsJsonObject().getAsJsonArray("sounds") : null;
        if (sounds == null) return;

        for (JsonElement entry : sounds) {
            String name;
            float volume = 1.0f;
            boolean isEvent = false;
            if (entry.isJsonPrimitive()) {
                name = entry.getAsString();
            } else if (entry.isJsonObject()) {
                JsonObject object = entry.getAsJsonObject();
                name = object.has("name") ? object.get("name").getAsString() : "";
                if (object.has("volume")) volume = object.get("volume").getAsFloat();
                // An entry with type "event" names another event whose sounds are folded in,
                // rather than a sound file.
                isEvent = object.has("type") && "event".equals(object.get("type").getAsString());
            } else {
                continue;
            }
            // Object entries without a name come through as empty and are skipped.
            if (name.isEmpty()) continue;

            if (isEvent) {
                this.collect(name, primaryEvent, root, claimed, out, map, index);
                continue;
            }
            // Set.add returns false for a sound already taken by an earlier event, so the first
            // claim wins.
            if (!claimed.add(name)) continue;

            MusicTrack track = new MusicTrack(name, MusicTrack.Kind.VANILLA,
                    titleOf(name), groupLabel(primaryEvent), name, volume, index.duration(name));
            out.add(track);
            map.put(name, track);
        }
    }

    /** One item per Ogg in the music folder, keyed by content hash. */
    private void scanImported(IndexFile index, List<MusicTrack> out, Map<String, MusicTrack> map) {
        Path folder = this.dir();
        try (var stream = Files.newDirectoryStream(folder, "*.ogg")) {
            for (Path file : stream) {
                try {
                    String name = file.getFileName().toString();
                    // Size and modification time are the cache check: the stored hash is reused
                    // only while both match exactly, so editing or replacing a file forces a
                    // re-read.
                    long size = Files.size(file);
                    long mtime = Files.getLastModifiedTime(file).toMillis();

                    String sha = index.sha(name, size, mtime);
                    long ms = index.duration(name);
                    // The file is read in full only when either value is missing; both values are
                    // then taken from the same bytes and stored under the file name.
                    if (sha == null || ms <= 0) {
                        byte[] bytes = Files.readAllBytes(file);
                        if (sha == null) sha = sha256(bytes);
                        if (ms <= 0) ms = OggIndex.scan(bytes).durationMs;
                        index.putFile(name, size, mtime, sha, ms);
                    }
                    // Because the key is the content hash, two copies of one file produce a single
                    // track under whichever name the directory stream lists first, while both
                    // names still get index entries.
                    if (map.containsKey(sha)) continue; // the same bytes under two names

                    MusicTrack track = new MusicTrack(sha, MusicTrack.Kind.IMPORTED,
                            titleOf(name.replaceFirst("(?i)\\.ogg$", "")), "Imported", name, 1.0f, ms);
                    out.add(track);
                    map.put(sha, track);
                } catch (Throwable t) {
                    // Errors are caught per file, so one unreadable Ogg is skipped and the rest of
                    // the folder is still listed.
                    Log.warn("[Music] skipping unreadable file " + file.getFileName(), t);
                }
            }
        } catch (IOException e) {
            Log.warn("[Music] could not list the music folder", e);
        }
    }

    // ── Groups ──────────────────────────────────────────────────────────────

    private static final List<String> GROUP_ORDER = List.of(
            "music.game",
            "music.overworld.",
            "music.nether.",
            "music.under_water",
            "music.end",
            "music.dragon",
            "music.menu",
            "music.creative",
            "music.credits");

    /**
     * Returns the index of the first GROUP_ORDER entry the event equals or starts with, so
     * music.overworld.cave ranks 1. Events matching none rank after all of them, with music_disc.*
     * one further back (9 and 10 with the nine entries listed).
     */
    private static int groupRank(String eventId) {
        for (int i = 0; i < GROUP_ORDER.size(); i++) {
            String prefix = GROUP_ORDER.get(i);
            if (eventId.equals(prefix) || eventId.startsWith(prefix)) return i;
        }
        return GROUP_ORDER.size() + (eventId.startsWith("music_disc.") ? 1 : 0);
    }

    private static String groupLabel(String eventId) {
        if (eventId.startsWith("music_disc.")) return "Records";
        return switch (eventId) {
            case "music.game" -> "Overworld";
            case "music.creative" -> "Creative";
            case "music.menu" -> "Menu";
            case "music.credits" -> "Credits";
            case "music.dragon" -> "Dragon";
            case "music.end" -> "End";
            case "music.under_water" -> "Underwater";
            default -> {
                // music.overworld.cave -> "Overworld - Cave".
                String trimmed = eventId.startsWith("music.") ? eventId.substring(6) : eventId;
                // After stripping the 6-character "music." prefix, the first and last
                // dot-separated parts are joined. music.nether.basalt_deltas becomes "Nether -
                // Basalt Deltas", while a single part such as music.foo yields just "Foo".
                int dot = trimmed.lastIndexOf('.');
                String[] parts = trimmed.split("\\.");
                if (parts.length >= 2) {
                    yield pretty(parts[0]) + " - " + pretty(trimmed.substring(dot + 1));
                }
                yield pretty(trimmed);
            }
        };
    }

    /**
     * Keeps only the text after the last slash, so music/game/calm1 becomes "Calm1".
     */
    private static String titleOf(String name) {
        int slash = name.lastIndexOf('/');
        String last = slash >= 0 ? name.substring(slash + 1) : name;
        return pretty(last);
    }

    /**
     * Turns underscores into spaces, trims, and upper-cases the first letter of the string and the
     * first letter after each space or hyphen; other letters keep their case, so nether_wastes
     * becomes "Nether Wastes".
     */
    private static String pretty(String raw) {
        String s = raw.replace('_', ' ').trim();
        // Input made only of underscores or blanks trims to nothing, and the raw text is returned
        // unchanged.
        if (s.isEmpty()) return raw;
        StringBuilder sb = new StringBuilder(s.length());
        boolean upper = true;
        for (char c : s.toCharArray()) {
            if (upper && Character.isLetter(c)) {
                sb.append(Character.toUpperCase(c));
                upper = false;
            } else {
                sb.append(c);
            }
            if (c == ' ' || c == '-') upper = true;
        }
        return sb.toString();
    }

    // ── Loading ─────────────────────────────────────────────────────────────

    /** The raw Ogg bytes of a track, whatever its kind. */
    public byte[] loadBytes(MusicTrack track) throws IOException {
        if (track == null) throw new IOException("no track");
        if (track.kind() == MusicTrack.Kind.VANILLA) {
            class_2960 id = class_2960.method_60655("minecraft", "sounds/" + track.file() + ".ogg");
            class_310 mc = class_310.method_1551();
            if (mc == null || mc.method_1478() == null) throw new IOException("no resource manager");
            try (var in = mc.method_1478().open(id)) {
                return readBounded(in);
            }
        } else {
            // Imported tracks store their file name, which is resolved against the music folder at
            // load time; a renamed or deleted file fails here with the IOException from opening
            // it.
            Path file = this.dir().resolve(track.file());
            try (var in = Files.newInputStream(file)) {
                return readBounded(in);
            }
        }
    }

    private static byte[] readBounded(InputStream in) throws IOException {
        byte[] all = in.readAllBytes();
        // MAX_TRACK_BYTES is 64 << 20 = 67,108,864 bytes; the stream is read in full and the array
        // is rejected if it is longer than that.
        if (all.length > MAX_TRACK_BYTES) throw new IOException("track is too large (" + all.length + " bytes)");
        return all;
    }

    /** Opens a stream for a playback path whose last segment is the start offset. */
    public class_4234 openSeeked(String identifierPath) {
        try {
            // Arrives as "sounds/<key>/<offset ms>.ogg" or "<key>/<offset ms>".
            String path = identifierPath;
            if (path.startsWith("sounds/")) path = path.substring("sounds/".length());
            if (path.endsWith(".ogg")) path = path.substring(0, path.length() - 4);
            int slash = path.lastIndexOf('/');
            // No slash, or one at index 0, leaves no key, so null is returned. For
            // sounds/ab12/45000.ogg the stripping leaves ab12/45000, giving key ab12 and offset
            // 45000 ms.
            if (slash <= 0) return null;
            // A non-numeric offset throws NumberFormatException, caught below, so the result is
            // null.
            long offsetMs = Long.parseLong(path.substring(slash + 1));
            // Splitting at the last slash lets vanilla keys that contain slashes resolve, so
            // music/game/calm1/30000 finds music/game/calm1.
            MusicTrack track = this.byKey(path.substring(0, slash));
            if (track == null) return null;
            return SeekableOggStream.open(this.loadBytes(track), offsetMs);
        } catch (Throwable t) {
            Log.warn("[Music] could not open " + identifierPath, t);
            // Every failure is logged and turned into null, so callers must handle a null stream.
            return null;
        }
    }

    /** A sound set that plays the track from the given offset. */
    public class_1146 soundSet(MusicTrack track, long offsetMs, float volumeScale) {
        // The track's playbackPath for this offset becomes the path under the calridor_music
        // namespace, which is what openSeeked later receives.
        class_2960 id = class_2960.method_60655(NAMESPACE, track.playbackPath(offsetMs));
        // The product is clamped to 0..1, so a track volume of 0.8 scaled by 1.5 plays at 1.0 and
        // a negative scale plays at 0.
        float volume = Math.max(0f, Math.min(1f, track.volume() * volumeScale));
        class_1111 sound = new class_1111(id, x -> volume, x -> 1f, 1, class_1111.class_1112.field_5474, true, false, 16);
        class_1146 set = new class_1146(id, "");
        set.method_4885(sound);
        return set;
    }

    /** Duration if known, otherwise -1. */
    public long durationOf(MusicTrack track) {
        if (track == null) return -1;
        // A track object fetched before publishDuration patched it may still lack a length, so the
        // current map is consulted by key before -1 is returned.
        if (track.knownLength()) return track.durationMs();
        MusicTrack cached = this.byKey.get(track.key());
        return cached != null ? cached.durationMs() : -1;
    }

    /** Makes sure a track's length is known; the answer lands in later list snapshots. */
    public void requestDuration(MusicTrack track) {
        // Known lengths return at once. Otherwise the on-disk index is tried first, with the sound
        // name for vanilla tracks and the file name for imported ones, matching how IndexFile keys
        // them.
        if (track == null || this.durationOf(track) > 0) return;
        try {
            String lookup = track.kind() == MusicTrack.Kind.VANILLA ? track.key() : track.file();
            long known = IndexFile.read(this.indexPath()).duration(lookup);
            if (known > 0) {
                this.publishDuration(track, known);
                return;
            }
        } catch (Throwable t) {
            Log.warn("[Music] could not read the index", t);
        }

        // Only one lookup per track is queued at a time.
        if (!this.pendingDurations.add(track.key())) return;
        // The decode runs on the shared worker, after any scan or lookup queued before it.
        this.worker.execute(() -> {
            try {
                byte[] bytes = this.loadBytes(track);
                OggIndex ogg = OggIndex.scan(bytes);
                long ms = ogg.durationMs;
                if (ms > 0) {
                    // The index is re-read rather than reused from above, so entries a scan wrote
                    // in the meantime are kept when it is saved.
                    IndexFile index = IndexFile.read(this.indexPath());
                    if (track.kind() == MusicTrack.Kind.VANILLA) {
                        // Only vanilla durations are stored here, keyed by sound name.
                        index.putDuration(track.key(), ms);
                    }
                    index.write(this.indexPath());
                    // Only a positive length is published; otherwise nothing changes and the key
                    // is released for a later retry.
                    this.publishDuration(track, ms);
                }
            } catch (Throwable t) {
                Log.warn("[Music] could not index " + track.title(), t);
            } finally {
                // Always drop the queue slot, even on failure, so the track can be retried.
                this.pendingDurations.remove(track.key());
            }
        });
    }

    /**
     * Keys of tracks whose duration lookup is queued or running; a concurrent set because both the
     * caller's thread and the worker touch it.
     */
    private final Set<String> pendingDurations = ConcurrentHashMap.newKeySet();

    /** Patches one track in the live list without a rescan. */
    private void publishDuration(MusicTrack track, long ms) {
        // Builds replacement copies and swaps the references while keeping list order, so [A
        // without length, B] becomes [A at 180000 ms, B]; a reader holding the old list sees it
        // unchanged.
        MusicTrack updated = track.withDuration(ms);
        Map<String, MusicTrack> map = new HashMap<>(this.byKey);
        map.put(updated.key(), updated);
        List<MusicTrack> list = new ArrayList<>(this.tracks.size());
        for (MusicTrack t : this.tracks) list.add(t.key().equals(updated.key()) ? updated : t);
        this.byKey = Map.copyOf(map);
        this.tracks = List.copyOf(list);
    }

    /**
     * Lowercase hex of the digest, two digits per byte, 64 characters in all. For byte 0xAB, (b >>
     * 4) & 0xF gives 'a' and b & 0xF gives 'b'; the masks drop sign extension for negative bytes.
     */
    public static String sha256(byte[] bytes) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(bytes);
            StringBuilder sb = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                sb.append(Character.forDigit((b >> 4) & 0xF, 16))
                        .append(Character.forDigit(b & 0xF, 16));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    // ── The index file ──────────────────────────────────────────────────────

    /** Cached durations and content hashes. Optional; rebuilt when unreadable. */
    private static final class IndexFile {
        /**
         * The whole parsed document, kept so write serializes it along with any other top-level
         * keys it holds.
         */
        private final JsonObject root;
        private final JsonObject files; // by file name: { size, mtime, sha, ms }
        private final JsonObject vanilla; // by sound name: ms

        /**
         * The files and vanilla objects are attached to root when their keys are absent, so edits
         * through them appear in the JSON written later.
         */
        private IndexFile(JsonObject root) {
            this.root = root;
            this.files = root.has("files") && root.get("files").isJsonObject()
                    ? root.getAsJsonObject("files") : new JsonObject();
            this.vanilla = root.has("vanilla") && root.get("vanilla").isJsonObject()
                    ? root.getAsJsonObject("vanilla") : new JsonObject();
            if (!root.has("files")) root.add("files", this.files);
            if (!root.has("vanilla")) root.add("vanilla", this.vanilla);
        }

        /**
         * A missing file, unparsable text or a non-object top level each produce a fresh empty
         * index, so callers never get null.
         */
        static IndexFile read(Path path) {
            try {
                if (Files.exists(path)) {
                    String text = Files.readString(path, StandardCharsets.UTF_8);
                    JsonElement parsed = JsonParser.parseString(text);
                    if (parsed.isJsonObject()) return new IndexFile(parsed.getAsJsonObject());
                }
            } catch (Throwable t) {
                Log.warn("[Music] unreadable index, rebuilding", t);
            }
            return new IndexFile(new JsonObject());
        }

        /**
         * Returns null unless an entry exists whose stored size and mtime both equal the arguments
         * and whose hash is non-empty, so any change to the file misses the cache.
         */
        String sha(String name, long size, long mtime) {
            JsonObject entry = this.entry(name);
            if (entry == null) return null;
            if (!entry.has("size") || entry.get("size").getAsLong() != size) return null;
            if (!entry.has("mtime") || entry.get("mtime").getAsLong() != mtime) return null;
            if (!entry.has("sha")) return null;
            String sha = entry.get("sha").getAsString();
            return sha.isEmpty() ? null : sha;
        }

        long duration(String key) {
            // Vanilla durations are checked first, then per-file entries, so one key is looked up
            // in both maps; -1 means unknown.
            if (this.vanilla.has(key)) return this.vanilla.get(key).getAsLong();
            JsonObject entry = this.entry(key);
            if (entry != null && entry.has("ms")) return entry.get("ms").getAsLong();
            return -1;
        }

        /**
         * Creates the entry if needed and overwrites all four fields; a null hash is stored as an
         * empty string, which sha() reports as missing.
         */
        void putFile(String name, long size, long mtime, String sha, long ms) {
            JsonObject entry = this.entry(name);
            if (entry == null) {
                entry = new JsonObject();
                this.files.add(name, entry);
            }
            entry.addProperty("size", size);
            entry.addProperty("mtime", mtime);
            entry.addProperty("sha", sha == null ? "" : sha);
            entry.addProperty("ms", ms);
        }

        void putDuration(String key, long ms) {
            this.vanilla.addProperty(key, ms);
        }

        private JsonObject entry(String name) {
            JsonElement existing = this.files.get(name);
            return existing != null && existing.isJsonObject() ? existing.getAsJsonObject() : null;
        }

        /**
         * Creates the parent directory and rewrites the whole file each time; failures are logged
         * and the in-memory index simply goes unsaved.
         */
        void write(Path path) {
            try {
                Files.createDirectories(path.getParent());
                Files.writeString(path, this.root.toString(), StandardCharsets.UTF_8);
            } catch (Throwable t) {
                Log.warn("[Music] could not save the index", t);
            }
        }
    }
}
