package calridor.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.minecraft.class_310;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import calridor.cloud.CloudManager;

/**
 * Fetches and caches the release history from the cloud for the in-GUI
 * "What's new" tab: a lazy singleton that loads the disk cache on init and
 * re-fetches on refresh, exposing the cached entries for the UI to read.
 * <p>
 * Entries keep the backend's order, with the currently-running version
 * surfaced to the top when present so the user sees their own changes first.
 */
public final class ChangelogManager {

    /** How many releases to ask the backend for. */
    private static final int LIMIT = 60;

    /**
     * Block kinds, one block per changelog line: {@code #} headings,
     * {@code -}/{@code *}/{@code •}/{@code –} bullets, and {@code ---} rules.
     */
    public enum Kind { HEADING, BULLET, TEXT, RULE }

    /**
     * RULE blocks always carry empty text.
     */
    public record Block(Kind kind, String text) { }

    /**
     * @param active whether the backend flags this release as active
     */
    public record Entry(String version, String date, boolean active,
                        String title, List<Block> blocks) {
        /** Block count. */
        public int count() { return blocks.size(); }
    }

    /**
     * Shared client. The 8 s connect and 15 s read limits bound how long one refresh can keep
     * loading set.
     */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
        .connectTimeout(8,  TimeUnit.SECONDS)
        .readTimeout   (15, TimeUnit.SECONDS)
        .build();

    /**
     * One daemon thread: fetches run one at a time and never keep the JVM alive on exit.
     */
    private static final ExecutorService EXEC = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "calridor-changelog");
        t.setDaemon(true);
        return t;
    });

    private static final ChangelogManager INSTANCE = new ChangelogManager();

    /** Cached entries younger than this are reused instead of refetched. */
    private static final long STALE_MS = 5L * 60L * 1000L;

    /** Longest release body that gets parsed; the rest is cut off. */
    private static final int MAX_CHANGELOG_CHARS = 8000;

    /** The whole history in the backend's order. */
    private volatile List<Entry> history = List.of();

    /** History re-ordered for display: the running version surfaced to the top. */
    private volatile List<Entry> entries = List.of();
    /**
     * Set on the caller's thread and cleared by the worker; volatile so each side sees the other's
     * writes.
     */
    private volatile boolean loading;
    /** Set once the disk cache has been read, so it is only loaded once. */
    private volatile boolean loadedCache;
    /**
     * Empty after a successful fetch or before any fetch has finished.
     */
    private volatile String lastError = "";
    /** When {@link #entries} were last fetched, or 0 when none is known. */
    private volatile long lastFetched;

    private ChangelogManager() { }

    public static ChangelogManager getInstance() {
        return INSTANCE;
    }

    /**
     * First paint. Loads what the last session cached — instantly and offline —
     * then schedules a refresh that only hits the network when the cache has
     * expired.
     */
    public void init() {
        if (!loadedCache) {
            // Set before reading, so a failed cache read is not retried in this session.
            loadedCache = true;
            loadCache();
        }
        // STALE_MS is 300000 ms. A cache stamped under five minutes ago makes this call a no-op.
        refresh();
    }

    public boolean isLoading() {
        return loading;
    }
    public String lastError() {
        return lastError;
    }

    /** ms since epoch when cached entries were last pulled; 0 before any fetch. */
    public long lastFetched() {
        return lastFetched;
    }

    /** {@code true} while entries exist but no fetch time is known. */
    public boolean showingCacheOnly() {
        // Happens when the cache file has no "fetched" field.
        return lastFetched == 0L && !entries.isEmpty();
    }

    public List<Entry> entries() {
        return entries;
    }

    /** The whole history in the backend's order, without the running-version promotion. */
    public List<Entry> history() {
        return history;
    }

    /**
     * Schedules a background refresh, or skips it when cached entries are
     * still fresh.
     */
    public void refresh() {
        refresh(false);
    }

    /** Always refetches. */
    public void refreshNow() {
        refresh(true);
    }

    /**
     * Drops the cached timestamp so the next {@link #refresh()} fetches.
     */
    public void invalidate() {
        lastFetched = 0L;
    }

    private void refresh(boolean force) {
        // A call made while a fetch runs is dropped, not queued.
        if (loading) return;
        // An empty list always fetches. Fetched at T, a call at T+299999 ms is skipped and one at
        // T+300000 runs.
        if (!force && !entries.isEmpty()
            && System.currentTimeMillis() - lastFetched < STALE_MS) {
            return;
        }
        loading = true;
        EXEC.execute(() -> {
            List<Entry> list = null;
            String err = "";
            try {
                list = fetchHistory();
            } catch (Throwable t) {
                err = "release notes unavailable";
                Log.warn("[ChangelogManager] Swallowed error", t);
            }
            // The active endpoint is tried when history threw or came back empty.
            if (list == null || list.isEmpty()) {
                try {
                    List<Entry> active = fetchActive();
                    // An empty fallback leaves list as it was. An empty history result with no
                    // exception still counts as success and clears the shown entries.
                    if (active != null && !active.isEmpty()) list = active;
                } catch (Throwable t) {
                    if (err.isEmpty()) err = "release notes unavailable";
                    Log.warn("[ChangelogManager] Swallowed error", t);
                }
            }
            // Hold settled entries on a fetch miss. Bumping lastFetched here would
            // re-stamp stale data as fresh until the STALE_MS window comes around
            // again. Keep lastFetched so the next refresh fires.
            if (list == null) {
                // The previous history and entries stay visible.
                lastError = err.isEmpty() ? "release notes unavailable" : err;
            } else {
                lastError = "";
                lastFetched = System.currentTimeMillis();
                // Immutable snapshots published through volatile fields, so UI readers never see a
                // half-built list.
                history = List.copyOf(list);
                entries = orderForDisplay(history);
                saveCache();
            }
            // Cleared only after the results are published, so a new refresh cannot start before
            // they are visible.
            loading = false;
        });
    }

    /**
     * Pulls the full version history in one call. Throws on a transport or
     * contract failure so the caller can fall back to the active entry.
     */
    private List<Entry> fetchHistory() throws IOException {
        JsonObject o = get("/api/updates/history?limit=" + LIMIT);
        // A missing or non-array "updates" yields an empty list, which triggers the fallback.
        JsonArray arr = o.has("updates") && o.get("updates").isJsonArray()
            ? o.getAsJsonArray("updates") : new JsonArray();
        List<Entry> out = new ArrayList<>();
        for (JsonElement e : arr) {
            if (!e.isJsonObject()) continue;
            JsonObject u = e.getAsJsonObject();
            String version = str(u, "version");
            String text = str(u, "changelog");
            // Releases without a version or with a blank changelog are skipped.
            if (version.isEmpty() || text.isBlank()) continue;
            out.add(build(version, str(u, "releaseDate"), asBool(u, "active"), text));
        }
        return out;
    }

    /**
     * Fallback when the history yields nothing: reads the single active entry
     * from {@code /updates.json}.
     */
    private List<Entry> fetchActive() throws IOException {
        JsonObject o = get("/updates.json");
        String version = str(o, "version");
        String text = str(o, "changelog");
        if (version.isEmpty() || text.isBlank()) return List.of();
        // The single fallback entry is always marked active.
        return List.of(build(version, str(o, "releaseDate"), true, text));
    }

    private static JsonObject get(String path) throws IOException {
        Request req = new Request.Builder()
            .url(CloudManager.ENDPOINT + path)
            .build();
        try (Response resp = HTTP.newCall(req).execute()) {
            // A non-2xx status or missing body becomes an IOException. A JSON body that is not an
            // object throws from getAsJsonObject, which the worker also catches.
            if (!resp.isSuccessful() || resp.body() == null) {
                throw new IOException("http " + resp.code());
            }
            return JsonParser.parseString(resp.body().string()).getAsJsonObject();
        }
    }

    /**
     * Moves the running version to the front if it's in the set, otherwise
     * returns the server order untouched. Stable within each half so the
     * upstream's chronology is preserved.
     */
    private static List<Entry> orderForDisplay(List<Entry> list) {
        String running = BuildInfo.version();
        List<Entry> out = new ArrayList<>(list.size());
        // If several entries share the running version, all of them move to the front.
        for (Entry e : list) if (e.version().equals(running)) out.add(e);
        for (Entry e : list) if (!e.version().equals(running)) out.add(e);
        return out;
    }

    /** Parses one backend entry into styled blocks, one per non-empty line. */
    private static Entry build(String version, String date, boolean active, String text) {
        // Cut at 8000 chars, possibly mid-line; the partial last line is still parsed.
        String body = text.length() > MAX_CHANGELOG_CHARS
            ? text.substring(0, MAX_CHANGELOG_CHARS) : text;
        List<Block> blocks = new ArrayList<>();
        // CRLF is replaced first, then lone CR, so every line ending splits exactly once.
        for (String raw : body.replace("\r\n", "\n").replace('\r', '\n').split("\n")) {
            String line = raw.strip();
            if (line.isEmpty()) continue;

            // Any line starting with three dashes or stars becomes a rule, and its trailing text
            // is discarded.
            if (line.startsWith("---") || line.startsWith("***")) {
                blocks.add(new Block(Kind.RULE, ""));
            } else if (line.startsWith("#")) {
                // A heading made only of hashes produces no block.
                String heading = clean(line).replaceAll("^#+\\s*", "").trim();
                if (!heading.isEmpty()) blocks.add(new Block(Kind.HEADING, heading));
            } else if (isBullet(line)) {
                // substring(1) drops the marker, and clean trims the space after it.
                blocks.add(new Block(Kind.BULLET, clean(line.substring(1))));
            } else {
                blocks.add(new Block(Kind.TEXT, clean(line)));
            }
        }
        return new Entry(version, date, active, title(version, blocks), List.copyOf(blocks));
    }

    private static boolean isBullet(String line) {
        // The marker must be followed by whitespace: "- item" is a bullet, "-item" is text.
        if (line.length() < 2) return false;
        char c = line.charAt(0);
        if (c != '-' && c != '*' && c != '\u2022' && c != '\u2013') return false;
        return Character.isWhitespace(line.charAt(1));
    }

    /**
     * Drops the markdown emphasis and link markup the GUI has no way to render,
     * keeping what matters — the words — untouched (inline code included).
     */
    private static String clean(String s) {
        String out = s.trim();
        // Double markers and backticks are removed anywhere in the line; single "*" and "_" stay.
        out = out.replace("**", "").replace("__", "").replace("`", "");
        // Links keep only their text: "see [notes](x)" becomes "see notes".
        out = out.replaceAll("\\[([^\\]]*)\\]\\(([^)]*)\\)", "$1");
        return out.trim();
    }

    /**
     * A release's name: its first heading when there is one, else a short lead
     * line, else the version.
     */
    private static String title(String version, List<Block> blocks) {
        for (Block b : blocks) {
            if (b.kind() == Kind.HEADING) {
                String t = stripTitle(b.text());
                if (!t.isEmpty()) return t;
            }
        }
        for (Block b : blocks) {
            // Only the first TEXT block before any bullet qualifies. If it is over 64 chars, the
            // version is used instead.
            if (b.kind() == Kind.BULLET) break;
            if (b.kind() == Kind.TEXT) {
                String t = stripTitle(b.text());
                if (!t.isEmpty() && t.length() <= 64) return t;
                break;
            }
        }
        // For example "v1.1.0".
        return "v" + version;
    }

    /** Strips heading hashes, a leading "Changes —", and a trailing "(vX.Y.Z)". */
    private static String stripTitle(String s) {
        String out = s.trim();
        while (out.startsWith("#")) out = out.substring(1).trim();
        // Case-insensitive: "Changes — Combat" becomes "Combat".
        out = out.replaceFirst("(?i)^changes\\s*[—–:-]\\s*", "");
        // "Combat (v1.2.3)" becomes "Combat"; the "v" is optional.
        out = out.replaceFirst("\\s*\\(v?\\d+\\.\\d+\\.\\d+\\)\\s*$", "");
        return out.trim();
    }

    private static String str(JsonObject o, String key) {
        try {
            // JSON null, objects and arrays all give "".
            return o.has(key) && o.get(key).isJsonPrimitive()
                ? o.get(key).getAsString() : "";
        } catch (Throwable t) {
            return "";
        }
    }

    private static boolean asBool(JsonObject o, String key) {
        try {
            if (!o.has(key)) return false;
            JsonElement e = o.get(key);
            // Numbers count as true when non-zero. Strings that are not numbers, and
            // non-primitives, throw and give false.
            return e.getAsJsonPrimitive().isBoolean()
                ? e.getAsBoolean() : e.getAsInt() != 0;
        } catch (Throwable t) {
            return false;
        }
    }

    // ---- Disk cache ----------------------------------------------------------

    private static Path cacheFile() {
        try {
            // Any failure here returns null, which turns off both loading and saving the cache.
            return class_310.method_1551().field_1697.toPath()
                .resolve("calridor").resolve("changelog.json");
        } catch (Throwable t) { return null; }
    }

    private void loadCache() {
        try {
            Path f = cacheFile();
            if (f == null || !Files.exists(f)) return;
            JsonObject o = JsonParser.parseString(Files.readString(f)).getAsJsonObject();
            // Without "fetched", lastFetched stays 0, so the next refresh fetches and
            // showingCacheOnly is true.
            if (o.has("fetched")) lastFetched = o.get("fetched").getAsLong();
            List<Entry> list = new ArrayList<>();
            if (o.has("entries") && o.get("entries").isJsonArray()) {
                for (JsonElement e : o.getAsJsonArray("entries")) {
                    if (!e.isJsonObject()) continue;
                    Entry entry = fromJson(e.getAsJsonObject());
                    if (entry != null) list.add(entry);
                }
            }
            // Replaces whatever is in memory, even with an empty list.
            history = List.copyOf(list);
            entries = orderForDisplay(history);
        } catch (Throwable t) {
            Log.warn("[ChangelogManager] Swallowed error", t);
        }
    }

    private void saveCache() {
        try {
            Path f = cacheFile();
            if (f == null) return;
            Files.createDirectories(f.getParent());
            JsonObject root = new JsonObject();
            root.addProperty("fetched", lastFetched);
            JsonArray arr = new JsonArray();
            for (Entry e : history) {
                JsonObject o = new JsonObject();
                o.addProperty("version", e.version());
                o.addProperty("date", e.date());
                o.addProperty("active", e.active());
                o.addProperty("title", e.title());
                JsonArray blocks = new JsonArray();
                for (Block b : e.blocks()) {
                    JsonObject bo = new JsonObject();
                    bo.addProperty("kind", b.kind().name());
                    bo.addProperty("text", b.text());
                    blocks.add(bo);
                }
                o.add("blocks", blocks);
                arr.add(o);
            }
            root.add("entries", arr);
            Files.writeString(f, root.toString());
        } catch (Throwable t) {
            Log.warn("[ChangelogManager] Swallowed error", t);
        }
    }

    private static Entry fromJson(JsonObject o) {
        try {
            String version = str(o, "version");
            if (version.isEmpty()) return null;
            List<Block> blocks = new ArrayList<>();
            if (o.has("blocks") && o.get("blocks").isJsonArray()) {
                for (JsonElement e : o.getAsJsonArray("blocks")) {
                    if (!e.isJsonObject()) continue;
                    JsonObject b = e.getAsJsonObject();
                    Kind kind;
                    // Unknown or missing kind names fall back to TEXT.
                    try { kind = Kind.valueOf(str(b, "kind")); }
                    catch (Throwable t) { kind = Kind.TEXT; }
                    blocks.add(new Block(kind, str(b, "text")));
                }
            }
            String title = str(o, "title");
            // The cached title is reused as stored; blocks are not re-parsed.
            return new Entry(version, str(o, "date"), asBool(o, "active"),
                title.isEmpty() ? "v" + version : title, List.copyOf(blocks));
        } catch (Throwable t) {
            return null;
        }
    }
}
