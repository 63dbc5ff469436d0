package calridor.cosmetics;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1309;
import net.minecraft.class_2960;
import net.minecraft.class_310;

import calridor.cosmetics.model.CosmeticModel;
import calridor.cosmetics.model.ModelCache;
import calridor.cosmetics.model.ModelSprite;

/**
 * Singleton holding the loaded cosmetics and each player's equipped picks. The background thread
 * only builds local objects; every map write happens in a public method or inside an mc.execute
 * callback.
 */
public class CosmeticsManager {

    private static CosmeticsManager instance;
    private final class_310 mc = class_310.method_1551();
    private final ModelCache     cache  = new ModelCache();

    private final Map<String, CosmeticDefinition> definitions = new HashMap<>();
    private final Map<String, Accessory>          accessoryById = new HashMap<>();
    private final List<Accessory>                 defaultAccessories = new ArrayList<>();
    private final Map<UUID, List<EquippedCosmetic>> playerAccessories = new HashMap<>();

    /** Raw equipped ids per player ([0]=wing, [1]=tail). Kept even when nothing renders yet. */
    private final Map<UUID, String[]> equippedIds = new HashMap<>();

    // PNG bytes retained for fast re-upload when GPU textures get freed
    private final Map<String, byte[]> pngBytes = new ConcurrentHashMap<>();
    /**
     * Time in ms of the last heal attempt per id, used to allow at most one re-upload per id every
     * 5000 ms.
     */
    private final Map<String, Long>   lastHeal = new HashMap<>();

    private boolean loaded;     // true once a load has been requested
    private boolean loadScheduled; // a background load is in flight
    private long    lastTextureCheck;
    /**
     * Each load captures this value when scheduled, and its main-thread callback publishes only if
     * the value is still the same.
     */
    private int     generation; // bumped on reload() so stale async loads are discarded

    private static void debug(String msg) {
        if (calridor.module.Module.isDeveloperMode()) System.out.println("[cosmetics] " + msg);
    }

    // All disk + texture-decode work runs on one dedicated daemon thread, off the render thread.
    private static final ExecutorService LOAD_EXEC = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "calridor-cosmetics");
        // Daemon, so queued decode work never keeps the JVM alive at exit.
        t.setDaemon(true);
        return t;
    });

    // ── Dragon Wings ──
    /** Dragon Wings auto id: Nether → Ender, in water → Water, otherwise Air. */
    public static final String DRAGON_AUTO_ID = "dragon_wings_auto";
    private static final String DRAGON_PREFIX = "dragon_wings";

    /**
     * Created lazily on the first call.
     */
    public static CosmeticsManager getInstance() {
        if (instance == null) instance = new CosmeticsManager();
        return instance;
    }

    /** Kick off the (async, off-Render-thread) cosmetic load. No-op after the first call. */
    public void load() {
        if (loaded) return;
        // Set before any work finishes, so isLoaded() reports true while the load is still in
        // flight, and a failed load is not retried until reload().
        loaded = true;
        scheduleLoad();
    }

    /**
     * Drop every loaded cosmetic and re-run the full load.
     */
    public void reload() {
        loaded = false;
        // loadScheduled is never cleared when a load completes, so it must be reset here or
        // scheduleLoad would return early.
        loadScheduled = false;
        // Callbacks still queued from the previous load see a different generation and return, so
        // they cannot refill the maps cleared below. pngBytes and lastHeal are kept; entries are
        // replaced as ids load again.
        generation++;          // discard any in-flight stale async results
        definitions.clear();
        accessoryById.clear();
        defaultAccessories.clear();
        playerAccessories.clear();
        equippedIds.clear();
        load();
    }

    private void scheduleLoad() {
        if (loadScheduled) return;
        loadScheduled = true;
        final int gen = generation;
        LOAD_EXEC.execute(() -> loadAllAsync(gen));
    }

    /** Background: parse JSON + decode textures to pixels, then register on the main thread. */
    private void loadAllAsync(int gen) {
        try {
            JsonArray cosmetics = loadIndex();
            // A missing or unparsable index publishes nothing.
            if (cosmetics == null) return;
            for (var elem : cosmetics) {
                // A non-object element or one without "id" throws outside the inner try, which
                // ends the loop for all remaining entries.
                var entry = elem.getAsJsonObject();
                String id = entry.get("id").getAsString();
                // A failing entry is logged and skipped; the other entries still load.
                try { loadCosmeticAsync(gen, id, entry); }
                catch (Throwable t) { debug("load " + id + " failed: " + t); }
            }
        } catch (Throwable t) {
            debug("load index failed: " + t);
        }
    }

    private JsonArray loadIndex() {
        try (InputStream is = getClass().getClassLoader().getResourceAsStream("assets/calridor/cosmetics/index.json")) {
            if (is == null) return null;
            JsonObject root = JsonParser.parseReader(new InputStreamReader(is, StandardCharsets.UTF_8)).getAsJsonObject();
            return root.getAsJsonArray("cosmetics");
        } catch (Exception e) {
            debug("load index error: " + e);
            return null;
        }
    }

    /**
     * The texture path is tried first, then the model path, but only when the two differ.
     */
    private InputStream openTexture(String texturePath, String modelPath) {
        InputStream is = getClass().getClassLoader().getResourceAsStream(texturePath + ".png");
        if (is == null && !modelPath.equals(texturePath)) {
            is = getClass().getClassLoader().getResourceAsStream(modelPath + ".png");
        }
        return is;
    }

    private void loadCosmeticAsync(int gen, String id, JsonObject entry) {
        String modelFile = entry.has("model") ? entry.get("model").getAsString() : id;
        // Dots become directories: "wings.red" maps to "assets/calridor/cosmetics/wings/red".
        String modelPath = "assets/calridor/cosmetics/" + modelFile.replace('.', '/');
        String textureFile = entry.has("texture") ? entry.get("texture").getAsString() : id;
        String texturePath = "assets/calridor/cosmetics/" + textureFile.replace('.', '/');
        class_2960 texId = class_2960.method_60655("calridor", "cosmetics/" + id.replace('.', '/'));

        String displayName = entry.has("name") ? entry.get("name").getAsString() : id;
        String attachmentStr = entry.has("attachment") ? entry.get("attachment").getAsString() : "BODY";
        // An unknown name throws here, which skips the whole entry in loadAllAsync.
        Attachment attachment = Attachment.valueOf(attachmentStr);
        EnumSet<Flag> flags = EnumSet.noneOf(Flag.class);
        if (entry.has("flags")) {
            JsonArray flagArr = entry.getAsJsonArray("flags");
            for (var f : flagArr) {
                // Unknown flag names are dropped one by one without failing the entry.
                try { flags.add(Flag.valueOf(f.getAsString())); } catch (Exception ignored) {}
            }
        }
        double ox = 0, oy = 0, oz = 0;
        if (entry.has("offset")) {
            JsonArray off = entry.getAsJsonArray("offset");
            // An offset with fewer than three values leaves all three at 0.
            if (off.size() >= 3) { ox = off.get(0).getAsDouble(); oy = off.get(1).getAsDouble(); oz = off.get(2).getAsDouble(); }
        }
        boolean mirrored = entry.has("mirrored") && entry.get("mirrored").getAsBoolean();

        // Heavy work, safe off-thread: parse the model JSON and decode the PNG to pixels.
        CosmeticModel model = new CosmeticModel();
        byte[] png = null;
        class_1011 image = null;
        try (InputStream jsonStream = getClass().getClassLoader().getResourceAsStream(modelPath + ".json")) {
            if (jsonStream != null) model.setModel(jsonStream, null);
        } catch (Exception e) { debug("model " + id + " error: " + e); }
        try (InputStream texStream = openTexture(texturePath, modelPath)) {
            if (texStream != null) {
                png = texStream.readAllBytes();
                image = class_1011.method_4309(new ByteArrayInputStream(png));   // pixels only — no GL
            } else {
                debug("texture missing for " + id + ": " + texturePath + ".png");
            }
        } catch (Exception e) { debug("texture " + id + " error: " + e); }
        // This is the same object as model, so setSprite below also changes what gets published.
        // On a sprite failure the model is still published; whether it renders depends on
        // isReady().
        CosmeticModel bakedModel = model;
        if (image != null) {
            try {
                model.setSprite(new ModelSprite(texId, image));
            } catch (Exception e) { debug("sprite " + id + " error: " + e); }
        }

        CosmeticDefinition def = new CosmeticDefinition(id, bakedModel, displayName);
        Accessory accessory = new Accessory(def, attachment, ox, oy, oz, mirrored, flags);
        // Unlike texId, this key keeps the dots, e.g. "cosmetics/wings.red".
        class_2960 cacheKey = class_2960.method_60655("calridor", "cosmetics/" + id);
        // Effectively final copies, because image and png are reassigned above and a lambda cannot
        // capture them.
        class_1011 img = image;
        byte[] pngBytesForHeal = png;

        // Register the GPU texture and publish the cosmetic on the main thread.
        mc.execute(() -> {
            if (gen != generation) return;   // a reload() happened since this was scheduled
            if (img != null) {
                try {
                    class_1043 texture = new class_1043(() -> "cosmetic/" + id, img);
                    mc.method_1531().method_4616(texId, texture);
                } catch (Throwable t) {
                    debug("register " + id + " failed: " + t);
                }
            }
            definitions.put(id, def);
            accessoryById.put(id, accessory);
            defaultAccessories.add(accessory);
            // Bytes are kept so healMissingTextures can re-decode them without reading the
            // resource again.
            if (pngBytesForHeal != null) pngBytes.put(id, pngBytesForHeal);
            cache.put(cacheKey, bakedModel);
        });
    }

    /** True for any Dragon Wings variant (auto / air / ender / water). */
    public static boolean isDragonVariant(String id) {
        // Any id starting with "dragon_wings" matches, including the bare prefix and ids beyond
        // the four variants.
        return id != null && id.startsWith(DRAGON_PREFIX);
    }

    private static boolean inEnderEnv(class_1309 entity) {
        class_310 mc = class_310.method_1551();
        if (mc == null || mc.field_1687 == null) return false;
        // A missing client or level, or any exception, counts as not ender.
        try {
            return mc.field_1687.method_27983().toString().contains("the_nether");
        } catch (Throwable t) { return false; }
    }

    /**
     * Env override (Dragon Wings): route the dragon wings to the variant matching the entity's
     * current environment — Nether → Ender, in water → Water, otherwise Air. Applied only
     * when {@code envOverride} is true. Non-dragon ids are returned unchanged.
     */
    public static String applyDragonEnvOverride(String id, class_1309 entity, boolean envOverride) {
        if (id == null || !envOverride) return id;
        // Specific env ids are treated as auto too.
        if (DRAGON_AUTO_ID.equals(id) || isEnvDragonVariant(id)) return resolveDragonAuto(entity);
        return id;
    }

    /**
     * A literal {@code dragon_wings_auto} is resolved to its current env id (air/water/ender);
     * other ids are returned unchanged.
     */
    public static String resolveBroadcastId(String id, class_1309 entity) {
        if (id == null) return null;
        // Unlike applyDragonEnvOverride, specific env variants pass through unchanged.
        return DRAGON_AUTO_ID.equals(id) ? resolveDragonAuto(entity) : id;
    }

    /**
     * Resolve the env-conditioned dragon wings id for this entity.
     */
    private static String resolveDragonAuto(class_1309 entity) {
        // method_5799 is tested first, so it wins over the dimension check. A null entity skips
        // this test.
        if (entity != null && entity.method_5799()) return "dragon_wings_water";
        if (inEnderEnv(entity)) return "dragon_wings_ender";
        return "dragon_wings_air";
    }

    /**
     * True for the per-environment dragon wing variants.
     */
    public static boolean isEnvDragonVariant(String id) {
        // Exact matches only; DRAGON_AUTO_ID is not an env variant.
        return "dragon_wings_air".equals(id) || "dragon_wings_ender".equals(id) || "dragon_wings_water".equals(id);
    }

    // ── Equipped accessories ──

    /**
     * Record this player's equipped wing + tail cosmetic (or null for "None") and cache
     * EquippedCosmetic entries (tagged tail) for the renderer.
     */
    public void setEquipped(UUID uuid, String wingId, String tailId) {
        if (uuid == null) return;
        boolean wingEmpty = (wingId == null || wingId.isEmpty());
        boolean tailEmpty = (tailId == null || tailId.isEmpty());
        if (wingEmpty && tailEmpty) {
            // Nothing equipped: remove both cached entries.
            if (equippedIds.remove(uuid) != null | playerAccessories.remove(uuid) != null) {
                debug("equip cleared for " + uuid);
            }
            return;
        }
        // "" stands for an empty slot, so stored ids are never null and the equals checks below
        // are null-safe.
        String wingKey = wingEmpty ? "" : wingId;
        String tailKey = tailEmpty ? "" : tailId;
        // Skip the rebuild when the ids are unchanged and every ready pick is already cached.
        String[] prev = equippedIds.get(uuid);
        boolean changed = prev == null || !wingKey.equals(prev[0]) || !tailKey.equals(prev[1]);
        List<EquippedCosmetic> existing = playerAccessories.get(uuid);
        // An empty cached list never counts as up to date, so unready picks are rebuilt on every
        // call until they load. Example: with the wing ready and the tail still loading, the
        // cached size is 1. Once the tail loads, the ready count becomes 2 and the list is
        // rebuilt.
        if (!changed && existing != null && !existing.isEmpty() && existing.size() == readyPickCount(wingKey, tailKey)) return;

        List<EquippedCosmetic> list = new ArrayList<>(2);
        // Ids are looked up exactly as given; DRAGON_AUTO_ID is not resolved here. The wing always
        // comes before the tail.
        if (!wingEmpty) { Accessory acc = accessoryById.get(wingKey); if (isReady(acc)) list.add(new EquippedCosmetic(acc, false)); }
        if (!tailEmpty) { Accessory acc = accessoryById.get(tailKey); if (isReady(acc)) list.add(new EquippedCosmetic(acc, true)); }
        if (list.isEmpty()) {
            if (changed) debug("equip " + wingKey + "+" + tailKey + " -> not ready for " + uuid);
            // An empty list is stored instead of removing the entry, so the ids are still recorded
            // below.
            playerAccessories.put(uuid, List.of());
        } else {
            playerAccessories.put(uuid, List.copyOf(list));
        }
        // Record the requested ids, even if nothing is ready yet.
        equippedIds.put(uuid, new String[]{wingKey, tailKey});
    }

    /** Count of non-empty ids ready to render. A smaller cached list means a pick became ready
     *  since the last build, so setEquipped rebuilds instead of staying empty. */
    private int readyPickCount(String wingKey, String tailKey) {
        int n = 0;
        if (!wingKey.isEmpty() && isReady(accessoryById.get(wingKey))) n++;
        if (!tailKey.isEmpty() && isReady(accessoryById.get(tailKey))) n++;
        return n;
    }

    /** True if the cosmetic can be rendered now (definition + ready model present). */
    private static boolean isReady(Accessory acc) {
        return acc != null && acc.definition != null && acc.definition.getModel() != null
                && acc.definition.getModel().isReady();
    }

    /** The equipped wing id, or null if none. */
    public String getEquippedId(UUID uuid) {
        String[] ids = uuid == null ? null : equippedIds.get(uuid);
        // Stored entries hold "" rather than null, so isEmpty cannot throw. Only the wing id is
        // returned.
        return (ids == null || ids[0].isEmpty()) ? null : ids[0];
    }

    /**
     * Returns the ready accessory for a single wing id, or an empty list.
     */
    public List<EquippedCosmetic> accessoriesForId(String id) {
        if (id == null || id.isEmpty()) return List.of();
        // dragon_wings_auto isn't a loaded id; show the air variant in its place.
        String resolved = DRAGON_AUTO_ID.equals(id) ? "dragon_wings_air" : id;
        Accessory acc = accessoryById.get(resolved);
        if (!isReady(acc)) return List.of();
        return List.of(new EquippedCosmetic(acc, false));
    }

    /**
     * Build EquippedCosmetic entries from a wing id + tail id, tagging the tail flag so
     * a wing can render alongside a tail.
     */
    public List<EquippedCosmetic> accessoriesForIds(String wingId, String tailId) {
        boolean wingEmpty = (wingId == null || wingId.isEmpty());
        boolean tailEmpty = (tailId == null || tailId.isEmpty());
        if (wingEmpty && tailEmpty) return List.of();
        List<EquippedCosmetic> out = new ArrayList<>(2);
        if (!wingEmpty) {
            String resolved = DRAGON_AUTO_ID.equals(wingId) ? "dragon_wings_air" : wingId;
            Accessory acc = accessoryById.get(resolved);
            if (isReady(acc)) out.add(new EquippedCosmetic(acc, false));
        }
        if (!tailEmpty) {
            // The tail id gets no dragon auto resolution.
            Accessory acc = accessoryById.get(tailId);
            if (isReady(acc)) out.add(new EquippedCosmetic(acc, true));
        }
        return List.copyOf(out);
    }

    /** Periodic maintenance of the model cache. */
    public void tick() {
        cache.gc();
    }

    // ── Accessors ──
    public List<CosmeticDefinition> getBundledDefinitions() { return new ArrayList<>(definitions.values()); }
    public CosmeticDefinition getDefinition(String id) { return definitions.get(id); }

    public List<EquippedCosmetic> getEquippedAccessories(UUID uuid) {
        // Cheap after the first call, since load() returns immediately once loaded is set.
        load(); // first call kicks off the async load; later calls are a no-op
        long now = System.currentTimeMillis();
        // At most one check per 1000 ms across all callers. lastTextureCheck starts at 0, so the
        // first call always checks.
        if (now - lastTextureCheck >= 1000L) {
            lastTextureCheck = now;
            healMissingTextures();
        }
        List<EquippedCosmetic> specific = playerAccessories.get(uuid);
        // Players without an entry get nothing, not defaultAccessories.
        return (specific != null) ? specific : List.of();
    }

    private void healMissingTextures() {
        for (String id : definitions.keySet()) {
            class_2960 texId = class_2960.method_60655("calridor", "cosmetics/" + id.replace('.', '/'));
            // A non-null result means a texture is still registered for this id, so it is skipped.
            if (mc.method_1531().method_4619(texId) != null) continue;
            byte[] png = pngBytes.get(id);
            // Ids whose PNG never decoded have no retained bytes and cannot be healed.
            if (png == null) continue;

            long now = System.currentTimeMillis();
            Long last = lastHeal.get(id);
            if (last != null && now - last < 5000L) continue;
            // The time is stamped before the async work, so later checks during a slow decode do
            // not queue duplicates.
            lastHeal.put(id, now);

            // Re-decode the PNG bytes on the background thread (no GL), then re-upload on main.
            LOAD_EXEC.execute(() -> {
                try {
                    class_1011 healed = class_1011.method_4309(new ByteArrayInputStream(png));
                    // The decoded image is registered only on the main thread, mirroring the
                    // initial load.
                    mc.execute(() -> {
                        try {
                            mc.method_1531().method_4616(texId,
                                    new class_1043(() -> "cosmetic/" + id, healed));
                        } catch (Throwable t1) { debug("heal " + id + " failed: " + t1); }
                    });
                } catch (Throwable t) { debug("heal " + id + " decode failed: " + t); }
            });
        }
    }

    /**
     * True once a load has been requested, not once it has finished.
     */
    public boolean isLoaded() { return loaded; }
}
