package calridor.cosmetics;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;

import calridor.CalridorClient;
import calridor.config.ConfigManager;
import calridor.cosmetics.texture.CapeAnimation;

/**
 * Lazily created singleton. entries keeps insertion order, which is the order loads finish on the
 * render thread, not file order.
 */
public class CapeManager {
    private static CapeManager instance;
    private final class_310 mc = class_310.method_1551();
    private final Path capesDir;
    private final Map<String, CapeEntry> entries = new LinkedHashMap<>();
    /**
     * Once a file's bytes are here, later heals reuse them, so an edited file on disk is only
     * reread after refresh() clears this map.
     */
    private final Map<String, byte[]> bytesCache = new ConcurrentHashMap<>(); // raw PNG bytes by filename (kept for heal/reload)
    private final Map<String, Long> lastHeal = new HashMap<>();
    private String selectedFile = "";
    private boolean loaded;
    private long lastReloadMs;
    private long lastSaveMs;

    /** Single daemon thread for async cape I/O + decode -- never blocks the render/tick thread. */
    private static final ExecutorService LOAD_EXEC = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "calridor-capes");
        t.setDaemon(true);
        return t;
    });

    private CapeManager() {
        // If creating the directory fails, the error is ignored; later scans and reads then find
        // nothing.
        this.capesDir = mc.field_1697.toPath().resolve("calridor").resolve("capes");
        try {
            Files.createDirectories(this.capesDir);
        } catch (IOException ignored) {
        }
    }

    public static CapeManager getInstance() {
        if (instance == null) instance = new CapeManager();
        return instance;
    }

    public Path getCapesDir() {
        return capesDir;
    }

    /**
     * Reads a cape file as base64.
     *
     * @return base64 PNG bytes, or {@code null} (never throws) when the file is missing/unreadable.
     */
    public String readCapeBase64(String fileName) {
        if (fileName == null || fileName.isEmpty()) return null;
        try {
            Path f = capesDir.resolve(fileName);
            if (!Files.exists(f)) return null;
            return Base64.getEncoder().encodeToString(Files.readAllBytes(f));
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Saves a received cape into the capes dir, then refreshes so the cape becomes selectable.
     * The filename is sanitized to a flat {@code [A-Za-z0-9_.-]} name -- no path separators --
     * before it touches the filesystem.
     *
     * @return the sanitized saved filename, or {@code null} on bad input / any I/O failure.
     */
    public String saveReceivedCape(String name, String base64) {
        if (name == null || base64 == null || base64.isEmpty()) return null;
        try {
            // Every character outside the allowed set becomes '_', e.g. "my cape!.png" gives
            // "my_cape_.png". An existing file with that name is overwritten.
            String safe = name.replaceAll("[^A-Za-z0-9_.-]", "_");
            if (safe.isEmpty()) safe = "cape";
            // The extension check ignores case, so "A.PNG" is kept as is.
            if (!safe.toLowerCase().endsWith(".png")) safe += ".png";

            // Decoding comes before any disk write, so malformed base64 throws here and leaves
            // nothing on disk.
            byte[] bytes = Base64.getDecoder().decode(base64);
            Files.createDirectories(capesDir);
            Files.write(capesDir.resolve(safe), bytes);

            // Clears all entries and schedules a rescan, so the new file gets an entry once it
            // loads.
            refresh();
            return safe;
        } catch (Throwable t) {
            // Malformed base64 / unwritable dir -> skip, don't crash.
            return null;
        }
    }

    /**
     * Like {@link #saveReceivedCape} but never overwrites an existing file -- a name collision gets
     * a {@code " (2)"}, {@code " (3)"}, ... suffix before the extension instead.
     *
     * @return the actually-saved filename (possibly suffixed), or {@code null} on bad input / failure.
     */
    public String saveReceivedCapeUnique(String name, String base64) {
        if (name == null || base64 == null || base64.isEmpty()) return null;
        try {
            String safe = name.replaceAll("[^A-Za-z0-9_.-]", "_");
            if (safe.isEmpty()) safe = "cape";

            boolean png = safe.toLowerCase().endsWith(".png");
            // The stem is split off so the counter goes before the extension, e.g. "wings.png"
            // then "wings (2).png". A name without .png gets .png added.
            String stem = png ? safe.substring(0, safe.length() - 4) : safe;
            String ext = ".png";

            byte[] bytes = Base64.getDecoder().decode(base64);
            Files.createDirectories(capesDir);

            String out = png ? safe : stem + ext;
            int n = 2;
            // n only grows, so each attempt tries a new name until a free one is found.
            while (Files.exists(capesDir.resolve(out))) {
                out = stem + " (" + n++ + ")" + ext;
            }
            Files.write(capesDir.resolve(out), bytes);

            refresh();
            return out;
        } catch (Throwable t) {
            return null;
        }
    }

    public List<CapeEntry> getCapes() {
        ensureLoaded();
        // Animations are moved to the current tick first, so previews show the current frame. The
        // caller gets a copy of the list.
        int tick = gameTick();
        for (CapeEntry e : entries.values()) {
            if (e.animated()) e.animation().advanceTo(tick);
        }
        return new ArrayList<>(entries.values());
    }

    public String getSelectedFile() {
        ensureLoaded();
        return selectedFile;
    }

    public CapeEntry getSelectedEntry() {
        ensureLoaded();
        return selectedFile.isEmpty() ? null : entries.get(selectedFile);
    }

    public void select(String fileName) {
        selectedFile = fileName == null ? "" : fileName;
        if (!selectedFile.isEmpty()) {
            CapeEntry entry = entries.get(selectedFile);
            // A selected cape whose texture is not registered starts loading now instead of
            // waiting for the next heal.
            if (entry != null && mc.method_1531().method_4619(entry.textureId()) == null) {
                loadCapeAsync(entry.fileName(), entry.textureId());
            }
        }
        ConfigManager cm = CalridorClient.getInstance() == null ? null : CalridorClient.getInstance().getConfigManager();
        if (cm != null) {
            cm.putRaw("cape", selectedFile);
            long now = System.currentTimeMillis();
            // The value is always put into the config, but it is saved at most once per second. A
            // later pick inside that window is only written by the next save.
            if (now - lastSaveMs > 1000L) {
                lastSaveMs = now;
                cm.autoSave();
            }
        }
    }

    /**
     * @return the texture id to bind this frame, or {@code null} if no valid cape is selected or its
     * texture is not registered yet (a reload is then scheduled).
     */
    public class_2960 getSelectedTextureId() {
        ensureLoaded();
        if (selectedFile.isEmpty()) return null;
        CapeEntry entry = entries.get(selectedFile);
        if (entry == null) return null;
        if (mc.method_1531().method_4619(entry.textureId()) == null) {
            long now = System.currentTimeMillis();
            Long last = lastHeal.get(selectedFile);
            // Heals are throttled per file to one every second, so a texture that keeps failing
            // does not queue a load every frame.
            if (last == null || now - last > 1000L) {
                lastHeal.put(selectedFile, now);
                loadCapeAsync(entry.fileName(), entry.textureId());
            }
            return null;
        }
        if (entry.animated()) entry.animation().advanceTo(gameTick());
        return entry.textureId();
    }

    public void refresh() {
        // Clearing entries means the scan reloads every file, and ensureLoaded rereads the
        // selection from the config.
        loaded = false;
        entries.clear();
        bytesCache.clear();
        ensureLoaded();
    }

    /** Called from the client tick: reloads the selected animated cape when needed and advances its animation. */
    public void tick() {
        if (selectedFile.isEmpty()) return;
        CapeEntry entry = entries.get(selectedFile);
        if (entry == null) return;
        // This reload throttle is one shared timestamp for all files, unlike the per-file
        // lastHeal.
        if (entry.animated() && entry.animation().needsReload() && System.currentTimeMillis() - lastReloadMs > 1000L) {
            lastReloadMs = System.currentTimeMillis();
            loadCapeAsync(entry.fileName(), entry.textureId());
        }
        if (entry.animated()) entry.animation().advanceTo(gameTick());
    }

    private void ensureLoaded() {
        if (loaded) return;
        // The flag is set before the scan is scheduled, so repeated calls during a frame queue
        // only one scan.
        loaded = true;
        ConfigManager cm = CalridorClient.getInstance() == null ? null : CalridorClient.getInstance().getConfigManager();
        if (cm != null) {
            selectedFile = cm.getRaw("cape", "");
        }
        LOAD_EXEC.execute(this::scanAsync);
    }

    /**
     * Off-thread scan of the capes folder. Only files without an entry yet are loaded; entries whose
     * files vanished from disk are unregistered on the render thread via {@code mc.execute}.
     */
    private void scanAsync() {
        List<String> files = new ArrayList<>();
        // Only *.png files are listed, so .mcmeta sidecars are never loaded as capes. If the
        // folder cannot be read, the list is empty and the cleanup below drops every entry.
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(capesDir, "*.png")) {
            for (Path p : ds) files.add(p.getFileName().toString());
        } catch (IOException ignored) {
        }
        for (String file : files) {
            if (!entries.containsKey(file)) {
                loadCapeAsync(file, identifierFor(file));
            }
        }
        // The cleanup runs on the render thread because entries and texture registration are
        // changed there.
        mc.execute(() -> {
            // drop entries whose file disappeared
            Iterator<CapeEntry> it = entries.values().iterator();
            while (it.hasNext()) {
                CapeEntry old = it.next();
                if (!files.contains(old.fileName())) {
                    mc.method_1531().method_4615(old.textureId());
                    it.remove();
                }
            }
        });
    }

    /**
     * Read + decode + register one cape. Disk I/O and the image decode run on the
     * {@link #LOAD_EXEC} thread; only the texture registration ({@code method_4616}) hops to the
     * render thread via {@code mc.execute}.
     */
    private void loadCapeAsync(String fileName, class_2960 id) {
        LOAD_EXEC.execute(() -> {
            try {
                byte[] bytes = bytesCache.get(fileName);
                if (bytes == null) {
                    bytes = Files.readAllBytes(capesDir.resolve(fileName));
                    bytesCache.put(fileName, bytes);
                }
                // Decoding happens on the loader thread. A failure here or in the read is caught
                // below, and no entry is created.
                class_1011 strip = class_1011.method_4309(new ByteArrayInputStream(bytes));
                int sw = strip.method_4307();
                int sh = strip.method_4323();
                AnimationData anim = parseAnimation(fileName, sw, sh);
                mc.execute(() -> {
                    try {
                        // Replace any existing registration for this id.
                        if (mc.method_1531().method_4619(id) != null) mc.method_1531().method_4615(id);
                        final CapeEntry entry;
                        // parseAnimation returns null for a single frame, so this branch always
                        // has at least two frames.
                        if (anim != null && anim.frameCount > 1) {
                            CapeAnimation animation = new CapeAnimation(
                                () -> "calridor_cape_" + fileName, strip, anim.frameWidth, anim.frameHeight,
                                anim.seqIndices, anim.seqTimes, gameTick());
                            mc.method_1531().method_4616(id, animation);
                            // Animated entries record one frame's size; static entries record the
                            // whole image size.
                            entry = new CapeEntry(fileName, id, anim.frameWidth, anim.frameHeight, true, animation);
                        } else {
                            class_1043 texture = new class_1043(() -> "calridor_cape_" + fileName, strip);
                            mc.method_1531().method_4616(id, texture);
                            entry = new CapeEntry(fileName, id, sw, sh, false, null);
                        }
                        entries.put(fileName, entry);
                    } catch (Throwable t) {
                        if (calridor.module.Module.isDeveloperMode()) t.printStackTrace();
                    }
                });
            } catch (Exception e) {
                if (calridor.module.Module.isDeveloperMode()) e.printStackTrace();
            }
        });
    }

    private AnimationData parseAnimation(String fileName, int width, int height) {
        // An even width gives frames half as tall as wide; an odd width gives square frames. For
        // example, 64x128 gives 32-pixel frames and 4 frames. 64x32 is one frame and so loads as a
        // static texture.
        int frameHeight = width % 2 == 0 ? width / 2 : width;
        if (frameHeight <= 0 || height % frameHeight != 0) return null;
        int frameCount = height / frameHeight;
        if (frameCount <= 1) return null;
        // The default sequence plays every frame once, one tick each.
        int[] seqIndices = new int[frameCount];
        int[] seqTimes = new int[frameCount];
        for (int i = 0; i < frameCount; i++) {
            seqIndices[i] = i;
            seqTimes[i] = 1;
        }
        // The sidecar name keeps the image extension, e.g. "cape.png.mcmeta".
        Path mcmeta = capesDir.resolve(fileName + ".mcmeta");
        if (Files.exists(mcmeta)) {
            try (InputStream is = Files.newInputStream(mcmeta)) {
                JsonObject root = JsonParser.parseReader(new InputStreamReader(is, StandardCharsets.UTF_8)).getAsJsonObject();
                if (root.has("animation")) {
                    JsonObject anim = root.getAsJsonObject("animation");
                    int frametime = anim.has("frametime") ? Math.max(1, anim.get("frametime").getAsInt()) : 1;
                    if (anim.has("frames")) {
                        List<Integer> idxs = new ArrayList<>();
                        List<Integer> times = new ArrayList<>();
                        for (JsonElement el : anim.getAsJsonArray("frames")) {
                            if (el.isJsonObject()) {
                                // Indices wrap into range: with 4 frames, -1 becomes 1 and 5
                                // becomes 1. An object without "index" throws, so the whole mcmeta
                                // is ignored and the defaults stay.
                                idxs.add(Math.abs(el.getAsJsonObject().get("index").getAsInt()) % frameCount);
                                times.add(el.getAsJsonObject().has("time") ? Math.max(1, el.getAsJsonObject().get("time").getAsInt()) : frametime);
                            } else if (el.isJsonPrimitive() && el.getAsJsonPrimitive().isNumber()) {
                                idxs.add(Math.abs(el.getAsInt()) % frameCount);
                                times.add(frametime);
                            }
                        }
                        // An empty "frames" array keeps the default sequence with one-tick times,
                        // not frametime.
                        if (!idxs.isEmpty()) {
                            seqIndices = idxs.stream().mapToInt(Integer::intValue).toArray();
                            seqTimes = times.stream().mapToInt(Integer::intValue).toArray();
                        }
                    } else {
                        for (int i = 0; i < frameCount; i++) seqTimes[i] = frametime;
                    }
                }
            } catch (Exception ignored) {
            }
        }
        return new AnimationData(width, frameHeight, frameCount, seqIndices, seqTimes);
    }

    private int gameTick() {
        // Returns 0 while field_1724 is null, so animations start from tick 0.
        return mc.field_1724 == null ? 0 : mc.field_1724.field_6012;
    }

    /**
     * Deterministic texture id derived from the file name; the hash suffix avoids clashes between
     * names that sanitize alike.
     */
    private static class_2960 identifierFor(String fileName) {
        // Lowercases the name, strips ".png", and maps other characters to '_', so "My Cape.png"
        // gives "capes/my_cape_" plus a hex hash. The hash is taken over the lowercased name, so
        // names differing only in case share one id.
        String base = fileName.toLowerCase();
        if (base.endsWith(".png")) base = base.substring(0, base.length() - 4);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < base.length(); i++) {
            char c = base.charAt(i);
            sb.append((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_' || c == '-' || c == '.' ? c : '_');
        }
        if (sb.length() == 0) sb.append("cape");
        // toHexString prints negative hashes as unsigned hex with no minus sign, so the path stays
        // in the allowed character set.
        sb.append('_').append(Integer.toHexString(fileName.toLowerCase().hashCode()));
        return class_2960.method_60655("calridor", "capes/" + sb);
    }

    private record AnimationData(int frameWidth, int frameHeight, int frameCount, int[] seqIndices, int[] seqTimes) {
    }

    public record CapeEntry(String fileName, class_2960 textureId, int width, int height, boolean animated, CapeAnimation animation) {
    }
}
