package calridor.cosmetics;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1657;
import net.minecraft.class_2960;
import net.minecraft.class_310;

import calridor.CalridorClient;
import calridor.cloud.CloudManager;
import calridor.cosmetics.texture.CapeAnimation;
import calridor.module.Module;
import calridor.module.Setting;
import calridor.module.visual.Cosmetics;
import calridor.ui.NotificationRenderer;
import calridor.util.Log;

public class CosmeticsSync {
    /** Lightweight trace helper — silent unless the user enabled developer mode. */
    private static void debug(String msg) {
        if (calridor.module.Module.isDeveloperMode()) System.out.println("[cosmetics-sync] " + msg);
    }

    private static CosmeticsSync instance;

    /** Cached remote profile for one player. */
    public static class Profile {
        public String capeB64 = "";
        /** Decoded cape image bytes, decoded off the render thread (and re-registered if evicted). */
        public byte[] capeBytes;
        public String capeName = "";
        public boolean animated;
        public class_2960 capeTexture;
        public CapeAnimation animation;
        public long updated;
        /** Last time a re-register was attempted (rate-limits decode retries when the cape keeps failing). */
        public long lastRegAttempt;
        public int wingMode;            // 0 = no wings
        public String modelId = "";           // curated preset like "dragon_wings_auto"
        public double scaleX = 1.0;
        public double scaleY = 1.0;
        public double scaleZ = 1.3;
        public boolean autoAlign = true;
        /**
         * Only posZ starts at -0.05; posX and posY start at 0, matching the defaults parseProfile
         * uses.
         */
        public double posX, posY, posZ = -0.05;
        public double rotX, rotY, rotZ;
        public String tailModelId = ""; // empty = no tail
        public double tailScaleX = 1.0, tailScaleY = 1.0, tailScaleZ = 1.3;
        public boolean tailAutoAlign = true;
        /**
         * Only tailPosZ starts at -0.05; tailPosX and tailPosY start at 0.
         */
        public double tailPosX, tailPosY, tailPosZ = -0.05;
        // Remote rotating-Halo config (exact per-viewer option parity).
        public boolean haloRender;
        /**
         * Only haloMode starts at 1; haloColor and haloStyle start at 0, the same defaults
         * parseProfile falls back to.
         */
        public int haloMode = 1, haloColor, haloStyle;
        public double haloRadius = 0.5, haloGlow = 1.0;
    }

    private final class_310 mc = class_310.method_1551();
    private final Map<UUID, Profile> profiles = new HashMap<>();
    /** Last start time of a fetch per player name (to avoid bursts). */
    private final Map<String, Long> lastAttempt = new HashMap<>();
    /** Server's sync list: player name -> last-saved time (the gate: only listed players render synced stuff). */
    private final Map<String, Long> syncList = new HashMap<>();
    private long lastScan;
    private String lastUploadSignature = "";
    private long lastUpload;
    private static final long MAX_UPLOAD_BYTES = 20L * 1024 * 1024; // skip oversized capes
    /** Max cosmetics fetches started per scan tick (the world can list many players at once). */
    private static final int MAX_FETCHES_PER_SCAN = 2;
    private boolean wasActive; // last-known sync-active state, for the on/off notification

    private CosmeticsSync() {
    }

    public static CosmeticsSync getInstance() {
        if (instance == null) instance = new CosmeticsSync();
        return instance;
    }

    /**
     * Active only when the Cosmetics module is enabled and its syncCosmetics toggle is on.
     */
    public boolean isActive() {
        Module cos = cosmeticsModule();
        return cos != null
                && cos.isEnabled()
                && cos.getSetting("syncCosmetics") != null && cos.getSetting("syncCosmetics").asBoolean();
    }

    /** Whether animated capes should be hidden on OTHERS' players (a setting, not the universal gate). */
    private boolean hideAnimatedCapes() {
        Module cos = cosmeticsModule();
        return cos != null && cos.getSetting("hideAnimatedCapesOthers") != null
                && cos.getSetting("hideAnimatedCapesOthers").asBoolean();
    }

    /**
     * Sync progress 0..1: the share of the server's other synced players in the world whose
     * cached profile is at least as new as their synced timestamp.
     */
    public float syncProgress() {
        // With sync off or no world loaded, progress reads as complete, so nothing waits on it.
        if (!isActive() || mc.field_1687 == null || mc.field_1724 == null) return 1f;
        int total = 0, done = 0;
        for (class_1657 p : mc.field_1687.method_18456()) {
            if (p == mc.field_1724) continue;
            String name = p.method_5477().getString();
            Long updated = syncList.get(name);
            // Players absent from the server list are neither counted nor waited for.
            if (updated == null) continue;
            total++;
            Profile prof = profiles.get(p.method_5667());
            if (prof != null && prof.updated >= updated) done++;
        }
        // No listed players in view counts as fully synced rather than dividing by zero.
        if (total == 0) return 1f;
        return Math.min(1f, (float) done / total);
    }

    /** Returns the Cosmetics module instance, or null if CalridorClient is being destroyed. */
    private Module cosmeticsModule() {
        if (CalridorClient.getInstance() == null || CalridorClient.getInstance().isDestructed()) return null;
        if (CalridorClient.getInstance().getModuleManager() == null) return null;
        return CalridorClient.getInstance().getModuleManager().getModule("Cosmetics");
    }

    /** Configurable scan interval in milliseconds. */
    private long getScanInterval() {
        Module cos = cosmeticsModule();
        if (cos == null) return 3000;
        Setting s = cos.getSetting("scanInterval");
        // The setting is in seconds, e.g. 2.5 becomes 2500 ms; a missing setting falls back to
        // 3000 ms.
        return s == null ? 3000 : (long)(s.value * 1000);
    }

    /** Configurable scan jitter in milliseconds. */
    private long getScanJitter() {
        Module cos = cosmeticsModule();
        if (cos == null) return 2000;
        Setting s = cos.getSetting("scanJitter");
        return s == null ? 2000 : (long)(s.value * 1000);
    }

    /** Cached remote profile for a player, or null if unknown / not synced. */
    public Profile getProfile(UUID uuid) {
        return uuid == null ? null : profiles.get(uuid);
    }

    /**
     * Whether a player is in the cosmetics sync server's current player list (by name).
     */
    public boolean isConnected(String name) {
        return name != null && !name.isEmpty() && syncList.containsKey(name);
    }

    /** Cape texture for the player (advancing its animation), or null. */
    public class_2960 getCapeFor(UUID uuid) {
        Profile p = getProfile(uuid);
        if (p == null) return null;
        ensureCapeRegistered(p);
        // The frame clock is the local player's age, so every remote cape shares one timeline;
        // with no player it pins to 0.
        if (p.animation != null) p.animation.advanceTo(mc.field_1724 == null ? 0 : mc.field_1724.field_6012);
        return p.capeTexture;
    }

    /**
     * Cape textures can disappear from the texture manager, after which the lookup returns null.
     * Re-register from the cached bytes (or base64) — but cheaply: PNG DECODE runs off-thread,
     * only the GL upload hops to the render thread, the presence check avoids redundant work,
     * and attempts are rate-limited so a player whose cape keeps failing never hammers the
     * render thread.
     */
    private void ensureCapeRegistered(Profile p) {
        if (p.capeB64 == null || p.capeB64.isEmpty()) return;
        boolean missing = p.capeTexture == null;
        if (!missing) {
            // An exception from the texture lookup counts as missing, so the cape gets
            // re-registered instead of the error spreading to the caller.
            try { missing = mc.method_1531().method_4619(p.capeTexture) == null; }
            catch (Throwable ignored) { missing = true; }
        }
        if (!missing) return;
        long now = System.currentTimeMillis();
        // At most one re-register attempt per profile every 5000 ms, whether the previous one
        // succeeded or not.
        if (now - p.lastRegAttempt < 5000) return;
        p.lastRegAttempt = now;
        CloudManager.async(() -> { // decode off the render thread
            try {
                // Prefers the bytes decoded when the profile was fetched and only falls back to
                // decoding base64 again.
                byte[] png = p.capeBytes != null ? p.capeBytes : Base64.getDecoder().decode(p.capeB64);
                class_1011 img = class_1011.method_4309(new ByteArrayInputStream(png));
                // Image decoding stays on the worker; only texture registration is posted to the
                // client thread.
                mc.execute(() -> { // upload on the render thread only
                    p.capeTexture = registerCapeImage(img, p.capeName, p.animated, p);
                    if (p.capeTexture != null) debug("cape re-registered for " + (p.capeName.isEmpty() ? "?" : p.capeName));
                    else debug("cape re-register failed (render)");
                });
            } catch (Throwable t) {
                debug("cape re-register failed: " + t);
            }
        });
    }

    /** Advance cape animations, and while active periodically scan players and upload your own cosmetics. */
    public void tick() {
        boolean active = isActive();
        if (active != wasActive) {
            debug("status: " + (active ? "ACTIVE" : "inactive") + " (approved=" + CloudManager.cosmeticsSync() + ", profiles=" + profiles.size() + ")");
            wasActive = active;
            notifyStatus(active);
        }
        // Advance animated capes from player age so they stay in sync (and keep running while sync
        // is inactive).
        int tick = mc.field_1724 == null ? 0 : mc.field_1724.field_6012;
        // Animations advance even while sync is inactive, so already-loaded capes keep moving.
        for (Profile p : profiles.values()) if (p.animation != null) p.animation.advanceTo(tick);
        // The cape manager ticks even when sync is off.
        CapeManager.getInstance().tick();
        if (!active) return;
        long now = System.currentTimeMillis();
        // Jitter is drawn fresh on every tick, so a scan fires on the first tick whose elapsed
        // time beats that tick's draw. With the defaults the range is 3000 to just under 5000 ms,
        // and gaps land toward the low end.
        long interval = getScanInterval() + (long)(Math.random() * getScanJitter());
        if (now - lastScan > interval) {
            lastScan = now;
            debug("tick: scan (world=" + (mc.field_1687 != null) + ", player=" + (mc.field_1724 != null) + ", interval=" + interval + "ms)");
            scanPlayers();
            // Uploading runs on the same randomized schedule as scanning, not on every tick.
            maybeUpload();
        }
    }

    private void notifyStatus(boolean active) {
        try {
            NotificationRenderer.push(
                    "Cosmetics Sync",
                    active ? "Active - syncing cosmetics" : "Inactive",
                    active ? NotificationRenderer.Type.SUCCESS : NotificationRenderer.Type.INFO);
        } catch (Throwable t) {
            Log.warn("[CosmeticsSync] Swallowed error", t);
        }
    }

    // ------------------------------------------------------------------
    // Sync list — exact Nick names the server currently tries to sync
    // ------------------------------------------------------------------

    /** Apply the server's synced-Nick list. */
    public void onSyncList(JsonObject m) {
        // The list is replaced, not merged. A message without a "players" array empties it, and
        // the next scan then drops every cached profile.
        syncList.clear();
        if (m.has("players") && m.get("players").isJsonArray()) {
            for (JsonElement el : m.getAsJsonArray("players")) {
                try {
                    JsonObject o = el.getAsJsonObject();
                    String name = o.has("name") ? o.get("name").getAsString() : "";
                    // A missing "updated" becomes 0, and any cached profile (updated >= 0) then
                    // counts as current, so it is never re-fetched.
                    long updated = o.has("updated") ? o.get("updated").getAsLong() : 0;
                    // Entries with an empty name are ignored; a repeated name keeps the last
                    // "updated" seen.
                    if (!name.isEmpty()) syncList.put(name, updated);
                } catch (Throwable t) {
                    // A malformed entry is skipped on its own; the rest of the list is still
                    // applied.
                    Log.warn("[CosmeticsSync] Swallowed error", t);
                }
            }
        }
        debug("sync-list: " + syncList.size() + " online synced players -> " + syncList);
    }

    /**
     * Only players the server currently tracks (syncList) get a remote profile fetched — one GET
     * per player, retried at most once per 30s. No list entry means no player is synced, so nothing
     * is fetched, applied, or rendered.
     */
    private void scanPlayers() {
        if (mc.field_1687 == null || mc.field_1724 == null) return;
        long now = System.currentTimeMillis();
        int fetches = 0;
        scan:
        for (class_1657 p : mc.field_1687.method_18456()) {
            if (p == mc.field_1724) continue;
            UUID uuid = p.method_5667();
            String name = p.method_5477().getString();
            if (name == null || name.isEmpty()) continue;
            Long updated = syncList.get(name);
            if (updated == null) {
                // Not in the server's list (never synced, or was synced before) — ensure no profile.
                if (profiles.remove(uuid) != null) debug("scan: " + name + " not in sync list -> cleared");
                continue scan;
            }
            // If the stored profile isn't older than the server's updated time, it is current — skip it.
            Profile prof = profiles.get(uuid);
            // The server's "updated" is the version gate: equal or newer local data is never
            // fetched again.
            if (prof != null && prof.updated >= updated) continue scan;
            // Rate-limit retries so a dead/missing profile isn't hammered.
            Long last = lastAttempt.get(name);
            // The 30 s window runs from when a fetch starts, so failed and empty fetches are
            // throttled the same way.
            if (last != null && now - last < 30_000) continue scan;
            // At most MAX_FETCHES_PER_SCAN at once — worlds can have many listed players.
            if (fetches >= MAX_FETCHES_PER_SCAN) {
                debug("scan: throttled, fetched " + fetches + " this tick");
                // This leaves the whole loop, so players after this point are neither fetched nor
                // cleared until a later scan.
                break scan;
            }
            fetches++;
            // The attempt is recorded before the request runs, so a second scan cannot start a
            // duplicate while the first is in flight.
            lastAttempt.put(name, now);
            debug("scan: fetching " + name + " (serverUpdated=" + updated + ", local=" + (prof != null ? prof.updated : 0) + ")");
            // One GET per player, at most once per 30s.
            final String uname = name;
            CloudManager.async(() -> {
                try {
                    JsonObject res = CloudManager.fetchCosmeticsByName(uname);
                    // JSON parsing and base64 decoding happen on the worker, keeping that work off
                    // the client thread.
                    final Profile fetched = res != null ? parseProfile(res) : null;
                    // Decode the cape PNG bytes now, off the render thread.
                    if (fetched != null && fetched.capeB64 != null && !fetched.capeB64.isEmpty()) {
                        // If decoding fails, capeBytes stays null and registerProfile retries from
                        // base64, logging the failure there.
                        try { fetched.capeBytes = Base64.getDecoder().decode(fetched.capeB64); }
                        catch (Throwable ignored) {}
                    }
                    // profiles is a plain HashMap, so results are applied through the client
                    // thread's execute instead of on the worker.
                    class_310.method_1551().execute(() -> {
                        // A null response means the server has no profile, so any cached one is
                        // removed rather than kept stale.
                        if (res == null) { debug("fetch " + uname + ": no profile -> cleared"); profiles.remove(uuid); return; }
                        debug("fetch " + uname + ": got profile (capeName=" + (res.has("capeName") ? res.get("capeName").getAsString() : "?") + ", updated=" + (res.has("updated") ? res.get("updated").getAsLong() : 0) + ")");
                        registerProfile(uuid, fetched);
                    });
                } catch (Throwable t) {
                    // On a network or parse error the cached profile stays as it was and is
                    // retried after the 30 s window.
                    debug("fetch " + uname + ": ERROR " + t);
                }
            });
        }
    }

    private void registerProfile(UUID uuid, Profile p) {
        if (p.capeB64 != null && !p.capeB64.isEmpty()) {
            CloudManager.async(() -> {
                try {
                    byte[] png = p.capeBytes != null ? p.capeBytes : Base64.getDecoder().decode(p.capeB64);
                    debug("register " + uuid + ": cape bytes=" + png.length + " name=" + p.capeName + " animated=" + p.animated);
                    class_1011 img = class_1011.method_4309(new ByteArrayInputStream(png));
                    mc.execute(() -> {
                        p.capeTexture = registerCapeImage(img, p.capeName, p.animated, p);
                        debug("register " + uuid + ": cape texture=" + p.capeTexture);
                    });
                } catch (Throwable t) {
                    debug("register " + uuid + ": cape decode ERROR " + t);
                }
            });
        } else {
            debug("register " + uuid + ": no cape (wings/halo only)");
        }
        // The profile is stored at once, so wings and halo can render before the cape. capeTexture
        // stays null until the posted registration runs.
        profiles.put(uuid, p);
        debug("register " + uuid + ": stored profile wingMode=" + p.wingMode + " haloRender=" + p.haloRender + " totalProfiles=" + profiles.size());
    }

    /**
     * Register a cape image as a texture. Animated capes from other clients render as a FRAME
     * ANIMATION (frames taken from the vertical spritesheet and driven by tick); static
     * capes render a single frame. {@code animated} is the uploader's own flag — no heuristic.
     */
    private class_2960 registerCapeImage(class_1011 img, String name, boolean animated, Profile owner) {
        try {
            String base = name == null ? "cape" : name.toLowerCase();
            // The id depends on the lowercased cape name and the image data, e.g. "Cape.png" and
            // "cape.png" with the same image map to the same "remote_cape_<hex hash>_<hex hash>"
            // id. Profiles sharing a cape name and image share one texture, and the latest
            // registration replaces it.
            String data = owner == null || owner.capeB64 == null ? "" : owner.capeB64;
            class_2960 id = class_2960.method_60655("calridor", "remote_cape_" + Integer.toHexString(base.hashCode()) + "_" + Integer.toHexString(data.hashCode()));
            // Any texture already under this id is released before the new one is registered in
            // its place.
            if (mc.method_1531().method_4619(id) != null) mc.method_1531().method_4615(id);
            // With hiding on, an animated sheet is registered as one static image and no animation
            // is attached.
            boolean animate = animated && !hideAnimatedCapes();
            if (animate) {
                // Frames stacked vertically, each shown for 1 tick.
                int frameH = img.method_4307() % 2 == 0 ? img.method_4307() / 2 : img.method_4307();
                // At least one frame, even when method_4323() is smaller than frameH.
                int numFrames = Math.max(1, img.method_4323() / frameH);
                int[] idx = new int[numFrames]; int[] times = new int[numFrames];
                for (int i = 0; i < numFrames; i++) { idx[i] = i; times[i] = 1; }
                int tick = mc.field_1724 == null ? 0 : mc.field_1724.field_6012;
                // Each frame shows for one tick, in order, starting from the local player's
                // current age.
                CapeAnimation anim = new CapeAnimation(() -> "calridor_remote_cape", img, img.method_4307(), frameH, idx, times, tick);
                mc.method_1531().method_4616(id, anim);
                if (owner != null) owner.animation = anim;
            } else {
                mc.method_1531().method_4616(id, new class_1043(() -> "calridor_remote_cape", img));
            }
            return id;
        } catch (Throwable t) {
            // Any failure yields null, which ensureCapeRegistered treats as missing and retries
            // after its 5 s limit.
            return null;
        }
    }

    private static Profile parseProfile(JsonObject res) {
        Profile p = new Profile();
        // Missing fields fall back to empty or zero, so a partial response still gives a usable
        // profile.
        p.capeB64 = res.has("cape") ? res.get("cape").getAsString() : "";
        p.capeName = res.has("capeName") ? res.get("capeName").getAsString() : "";
        p.animated = res.has("animated") && res.get("animated").getAsBoolean();
        p.updated = res.has("updated") ? res.get("updated").getAsLong() : 0;
        if (res.has("cosmeticsJson") && !res.get("cosmeticsJson").isJsonNull()) {
            try {
                // cosmeticsJson holds a JSON document encoded as a string, so it is parsed a
                // second time.
                JsonObject cos = JsonParser.parseString(res.get("cosmeticsJson").getAsString()).getAsJsonObject();
                if (cos.has("wings")) {
                    JsonObject w = cos.getAsJsonObject("wings");
                    p.wingMode = getInt(w, "mode", 0);
                    // "model" is only read when it is a primitive; any other shape leaves the id
                    // empty.
                    p.modelId = w.has("model") && w.get("model").isJsonPrimitive() ? w.get("model").getAsString() : "";
                    p.scaleX = getDbl(w, "scaleX", 1);
                    p.scaleY = getDbl(w, "scaleY", 1);
                    p.scaleZ = getDbl(w, "scaleZ", 1.3);
                    p.autoAlign = getBool(w, "autoAlign", true);
                    p.posX = getDbl(w, "posX", 0);
                    p.posY = getDbl(w, "posY", 0);
                    p.posZ = getDbl(w, "posZ", -0.05);
                    p.rotX = getDbl(w, "rotX", 0);
                    p.rotY = getDbl(w, "rotY", 0);
                    p.rotZ = getDbl(w, "rotZ", 0);
                }
                if (cos.has("tail")) {
                    JsonObject t = cos.getAsJsonObject("tail");
                    p.tailModelId = t.has("model") && t.get("model").isJsonPrimitive() ? t.get("model").getAsString() : "";
                    p.tailScaleX = getDbl(t, "scaleX", 1);
                    p.tailScaleY = getDbl(t, "scaleY", 1);
                    p.tailScaleZ = getDbl(t, "scaleZ", 1.3);
                    p.tailAutoAlign = getBool(t, "autoAlign", true);
                    p.tailPosX = getDbl(t, "posX", 0);
                    p.tailPosY = getDbl(t, "posY", 0);
                    p.tailPosZ = getDbl(t, "posZ", -0.05);
                }
                if (cos.has("halo")) {
                    JsonObject h = cos.getAsJsonObject("halo");
                    p.haloRender = getBool(h, "render", false);
                    p.haloMode = getInt(h, "mode", 1);
                    p.haloRadius = getDbl(h, "radius", 0.5);
                    p.haloGlow = getDbl(h, "glow", 1.0);
                    p.haloColor = getInt(h, "color", 0);
                    p.haloStyle = getInt(h, "style", 0);
                }
            } catch (Throwable t) {
                // A parse error stops at the failing field. Sections already read keep their
                // values, the rest keep the defaults, and the cape fields stay intact.
                Log.warn("[CosmeticsSync] Swallowed error", t);
            }
        }
        return p;
    }

    /**
     * getAsInt, getAsDouble and getAsBoolean throw on a mismatched type; parseProfile's catch
     * absorbs that.
     */
    private static int getInt(JsonObject o, String k, int def) { return o.has(k) ? o.get(k).getAsInt() : def; }
    private static double getDbl(JsonObject o, String k, double def) { return o.has(k) ? o.get(k).getAsDouble() : def; }
    private static boolean getBool(JsonObject o, String k, boolean def) { return o.has(k) ? o.get(k).getAsBoolean() : def; }

    // ------------------------------------------------------------------
    // Upload own current cosmetics
    // ------------------------------------------------------------------

    private void maybeUpload() {
        // Upload gate: account approval for cosmetics sync. Uploads happen only when the signature changed
        // (or nothing was uploaded yet).
        if (!CloudManager.cosmeticsSync()) { debug("upload: skipped, account not approved for cosmetics sync"); return; }
        String sig = localSignature();
        long now = System.currentTimeMillis();
        // Upload happens only on a changed signature, or once when nothing has been uploaded yet
        // (lastUpload == 0).
        if (sig.equals(lastUploadSignature) && lastUpload > 0) return;
        boolean changed = !sig.equals(lastUploadSignature);
        // The signature is recorded before sending, so an upload is not retried until some setting
        // or the cape changes.
        lastUploadSignature = sig;
        lastUpload = now;
        debug("upload: " + (changed ? "signature changed" : "initial upload") + " (elapsed=" + (now - lastUpload) + "ms) sig=" + sig);

        // The name is your in-game Minecraft name so other clients can match you by name.
        final String name = mc.field_1724 == null ? "" : mc.field_1724.method_5477().getString();
        Path capePath = null;
        String capeName = "";
        boolean animated = false;
        try {
            CapeManager.CapeEntry entry =
                    CapeManager.getInstance().getSelectedEntry();
            if (entry != null) {
                Path p = CapeManager.getInstance()
                        .getCapesDir().resolve(entry.fileName());
                // Skip oversized cape images (cap = MAX_UPLOAD_BYTES).
                long size = Files.size(p);
                // The limit is 20 × 1024 × 1024 = 20,971,520 bytes. Over it, the upload still goes
                // out without a cape, so wings and halo stay in sync.
                if (size > MAX_UPLOAD_BYTES) {
                    debug("upload: skipping oversized cape " + entry.fileName() + " (" + size + " bytes > " + MAX_UPLOAD_BYTES + ")");
                    capePath = null;
                    capeName = "";
                    animated = false;
                } else {
                    capePath = p;
                    capeName = entry.fileName();
                    animated = entry.animated(); // the uploader's own animated flag
                    debug("upload: cape=" + capeName + " animated=" + animated);
                }
            } else {
                debug("upload: no cape selected, sending empty cape");
            }
        } catch (Throwable t) {
            // If reading the cape fails, whatever was set before the error is sent.
            debug("upload: reading cape ERROR " + t);
        }
        String json = localCosmeticsJson();
        debug("upload: sending name=" + name + " json=" + json);
        CloudManager.uploadCosmetics(name, capePath, capeName, animated, json);
    }

    /**
     * Lightweight signature of all locally-equipped cosmetics. Any change -> re-upload.
     * Settings are read individually by key. The chosen cape image is hashed by its bytes
     * (not just its filename) so editing a cape image in place still triggers a re-upload.
     */
    // Cache the cape-file fingerprint so the image isn't re-read every scan tick — only when
    // the selected file, its size or its modification time changes.
    private String sigCacheFile;
    private long sigCacheSize = -1, sigCacheMtime = -1;
    private int sigCacheHash;

    private String localSignature() {
        Module cos = cosmeticsModule();
        if (cos == null) return "";
        StringBuilder sb = new StringBuilder();
        // The chosen cape image by its contents (size,hash) — cached by file+mtime so the image
        // isn't re-read every scan tick; a stat is a lot cheaper and still catches in-place edits.
        CapeManager.CapeEntry entry = CapeManager.getInstance().getSelectedEntry();
        if (entry != null) {
            sb.append(entry.fileName()).append('|').append(entry.animated());
            try {
                Path p = CapeManager.getInstance().getCapesDir().resolve(entry.fileName());
                BasicFileAttributes attr = Files.readAttributes(p, BasicFileAttributes.class);
                // The cache key is file name plus size plus modification time. An edit that keeps
                // all three the same is not detected.
                if (entry.fileName().equals(sigCacheFile) && attr.size() == sigCacheSize && attr.lastModifiedTime().toMillis() == sigCacheMtime) {
                    // cache hit — reuse cached fingerprint
                    sb.append('|').append(sigCacheSize).append('|').append(sigCacheHash);
                } else {
                    byte[] bytes = Files.readAllBytes(p);
                    // The hash covers the file's contents, so replacing the image under the same
                    // name changes the signature.
                    int hash = Arrays.hashCode(bytes);
                    sigCacheFile = entry.fileName(); sigCacheSize = attr.size(); sigCacheMtime = attr.lastModifiedTime().toMillis(); sigCacheHash = hash;
                    sb.append('|').append(sigCacheSize).append('|').append(hash);
                }
            } catch (Throwable t) {
                // On a read error the signature lacks the size and hash part, which itself differs
                // from a successful read.
                Log.warn("[CosmeticsSync] Swallowed error", t);
            }
        }
        // Wing settings
        sb.append('|').append(resolvedWingModelId(cos)); // resolved (env-aware), matches what's broadcast
        for (String k : new String[] {"wingMode", "scaleX", "scaleY", "scaleZ", "autoAlign",
                "posX", "posY", "posZ", "rotX", "rotY", "rotZ"}) {
            Setting s = cos.getSetting(k);
            // Settings that do not exist are skipped rather than written as empty values.
            if (s != null) sb.append('|').append(s.value);
        }
        // Tail settings
        String tail = resolvedTailModelId(cos);
        sb.append('|').append(tail == null ? "" : tail);
        for (String k : new String[] {"tailScaleX", "tailScaleY", "tailScaleZ", "tailAutoAlign",
                "tailPosX", "tailPosY", "tailPosZ"}) {
            Setting s = cos.getSetting(k);
            if (s != null) sb.append('|').append(s.value);
        }
        // Rotating-Halo settings: mode + the same options that are broadcast,
        // so any change re-uploads and remote viewers always see the current Halo.
        for (String k : new String[] {"haloMode", "haloRadius3D", "haloGlow", "haloColor", "haloStyle"}) {
            Setting s = cos.getSetting(k);
            if (s != null) sb.append('|').append(s.value);
        }
        sb.append('|').append(cos.getSetting("halo").asBoolean()); // halo toggle
        return sb.toString();
    }

    /**
     * The wing model id we put on the wire, from the wingModel setting. When DragonEnv is on,
     * environment dragon variants and {@code dragon_wings_auto} are sent as
     * {@code dragon_wings_auto}; otherwise the selected id is sent as is.
     */
    private static String resolvedWingModelId(Module cos) {
        if (cos == null) return "";
        Setting pick = cos.getSetting("wingModel");
        if (pick == null) return "";
        // The setting stores an index as a double, and it is cast to int to look up the id.
        String id = Cosmetics.wingModelId((int) pick.value);
        Setting env = cos.getSetting("dragonEnv");
        // With dragonEnv on, every env dragon variant collapses to "dragon_wings_auto"; other ids
        // pass through as is.
        if (env != null && env.asBoolean()
                && (CosmeticsManager.isEnvDragonVariant(id) || "dragon_wings_auto".equals(id))) {
            return "dragon_wings_auto";
        }
        return id;
    }

    private static String resolvedTailModelId(Module cos) {
        if (cos == null) return null;
        Setting pick = cos.getSetting("tailModel");
        if (pick == null) return null;
        return Cosmetics.tailModelId((int) pick.value);
    }

    /** What YOUR player renders with — the Cosmetics module's own settings, sent to other clients. */
    private String localCosmeticsJson() {
        Module cos = cosmeticsModule();
        if (cos == null) return "{}";
        JsonObject cosobj = new JsonObject();
        JsonObject w = new JsonObject();
        w.addProperty("mode", (int) cos.getSetting("wingMode").value);
        w.addProperty("v", 1);
        // Wing model id, omitted when empty.
        String modelId = resolvedWingModelId(cos);
        // An empty or null model id is left out, so receivers fall back to their default of "".
        if (modelId != null && !modelId.isEmpty()) w.addProperty("model", modelId);
        w.addProperty("scaleX", cos.getSetting("scaleX").value);
        w.addProperty("scaleY", cos.getSetting("scaleY").value);
        w.addProperty("scaleZ", cos.getSetting("scaleZ").value);
        w.addProperty("autoAlign", cos.getSetting("autoAlign").asBoolean());
        w.addProperty("posX", cos.getSetting("posX").value);
        w.addProperty("posY", cos.getSetting("posY").value);
        w.addProperty("posZ", cos.getSetting("posZ").value);
        w.addProperty("rotX", cos.getSetting("rotX").value);
        w.addProperty("rotY", cos.getSetting("rotY").value);
        w.addProperty("rotZ", cos.getSetting("rotZ").value);
        cosobj.add("wings", w);
        // Tail preset id (or absent when there is none).
        String tailId = resolvedTailModelId(cos);
        // A null tail id omits the "tail" object entirely, so receivers keep their empty
        // tailModelId.
        if (tailId != null) {
            JsonObject t = new JsonObject();
            t.addProperty("model", tailId);
            t.addProperty("scaleX", cos.getSetting("tailScaleX").value);
            t.addProperty("scaleY", cos.getSetting("tailScaleY").value);
            t.addProperty("scaleZ", cos.getSetting("tailScaleZ").value);
            t.addProperty("autoAlign", cos.getSetting("tailAutoAlign").asBoolean());
            t.addProperty("posX", cos.getSetting("tailPosX").value);
            t.addProperty("posY", cos.getSetting("tailPosY").value);
            t.addProperty("posZ", cos.getSetting("tailPosZ").value);
            cosobj.add("tail", t);
        }
        // Uploader-owned rotating Halo, carrying its options so a viewer can replicate it.
        // render = master halo gate AND mode>=1.
        JsonObject h = new JsonObject();
        // render needs both the halo toggle and a mode of 1 or more; e.g. halo on with mode 0
        // sends render false.
        h.addProperty("render", cos.getSetting("halo").asBoolean() && (int) cos.getSetting("haloMode").value >= 1);
        h.addProperty("mode", (int) cos.getSetting("haloMode").value);
        // The wire key "radius" carries the haloRadius3D setting, which parseProfile reads back
        // into haloRadius.
        h.addProperty("radius", cos.getSetting("haloRadius3D").value);
        h.addProperty("glow", cos.getSetting("haloGlow").value);
        h.addProperty("color", (int) cos.getSetting("haloColor").value);
        h.addProperty("style", (int) cos.getSetting("haloStyle").value);
        cosobj.add("halo", h);
        return cosobj.toString();
    }
}
