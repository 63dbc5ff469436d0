package calridor.cosmetics;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_310;

import calridor.CalridorClient;
import calridor.module.Setting;
import calridor.ui.NotificationRenderer;
import calridor.util.Log;

/**
 * Named cosmetic presets: the Cosmetics module settings (except keybinds and the
 * excluded mode settings) plus the selected cape, saved to wardrobe.json in the
 * run directory and applied or cycled by name.
 */
public class Wardrobe {

    /**
     * A cape of "" means apply leaves the current cape alone; save omits it from the file.
     */
    public record Loadout(String name, Map<String, Double> settings, String cape) {
        // A missing cape is stored as "" (leave the cape alone).
        public Loadout { if (cape == null) cape = ""; }
    }

    /** Settings never captured or applied: the mode settings that pick which slot shows. */
    private static final Set<String> EXCLUDED =
            Set.of("wingMode", "haloMode");

    private static final String FILE_NAME = "wardrobe.json";
    private static Wardrobe instance;

    public static Wardrobe getInstance() {
        if (instance == null) instance = new Wardrobe();
        return instance;
    }

    private final class_310 mc = class_310.method_1551();
    private final LinkedHashMap<String, Loadout> loadouts = new LinkedHashMap<>();
    private String active = "";
    private boolean loaded;

    private Wardrobe() {}

    /**
     * The file is <field_1697>/calridor/wardrobe.json.
     */
    private Path file() { return mc.field_1697.toPath().resolve("calridor").resolve(FILE_NAME); }

    private void ensureLoaded() {
        if (loaded) return;
        // Set before reading, so a bad file is not re-read on every call. Loadouts parsed before
        // an error are kept.
        loaded = true;
        try {
            if (!Files.exists(file())) return;
            JsonObject root = JsonParser.parseString(Files.readString(file())).getAsJsonObject();
            // active may name a loadout that is not in the list; cycle then starts from the first
            // loadout.
            if (root.has("active")) active = root.get("active").getAsString();
            if (root.has("loadouts") && root.get("loadouts").isJsonArray()) {
                for (JsonElement el : root.getAsJsonArray("loadouts")) {
                    try {
                        JsonObject o = el.getAsJsonObject();
                        String name = o.has("name") ? o.get("name").getAsString() : "";
                        // Nameless entries and later duplicates are skipped, so the first entry
                        // with a name wins.
                        if (name.isEmpty() || loadouts.containsKey(name)) continue;
                        LinkedHashMap<String, Double> settings = new LinkedHashMap<>();
                        if (o.has("settings") && o.get("settings").isJsonObject()) {
                            for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("settings").entrySet()) {
                                // Non-numeric values are dropped one at a time.
                                try { settings.put(e.getKey(), e.getValue().getAsDouble()); } catch (Exception ignored) {}
                            }
                        }
                        String cape = o.has("cape") ? o.get("cape").getAsString() : "";
                        loadouts.put(name, new Loadout(name, settings, cape));
                    } catch (Exception ignored) {}
                }
            }
        } catch (Exception e) {
            Log.warn("[Wardrobe] Swallowed error", e);
        }
    }

    /**
     * Writes synchronously on every call, rewriting the whole file.
     */
    private void saveSoon() {
        try {
            Files.createDirectories(file().getParent());
            JsonObject root = new JsonObject();
            root.addProperty("active", active);
            var arr = new JsonArray();
            for (Loadout l : loadouts.values()) {
                JsonObject o = new JsonObject();
                o.addProperty("name", l.name());
                if (l.cape() != null && !l.cape().isEmpty()) o.addProperty("cape", l.cape());
                JsonObject s = new JsonObject();
                for (Map.Entry<String, Double> e : l.settings().entrySet()) s.addProperty(e.getKey(), e.getValue());
                o.add("settings", s);
                arr.add(o);
            }
            root.add("loadouts", arr);
            Files.writeString(file(), root.toString());
        } catch (IOException e) {
            Log.warn("[Wardrobe] Swallowed error", e);
        }
    }

    /** All saved loadouts in insertion order. */
    public List<Loadout> list() { ensureLoaded(); return new ArrayList<>(loadouts.values()); }
    public String activeName() { ensureLoaded(); return active; }
    public boolean exists(String name) { ensureLoaded(); return name != null && loadouts.containsKey(name); }

    /**
     * Trims whitespace and caps the name at 32 chars; returns null for a null or blank name.
     * Example: "  Gacha  " becomes "Gacha".
     */
    private static String cleanName(String name) {
        if (name == null) return null;
        String t = name.trim();
        if (t.isEmpty()) return null;
        return t.length() > 32 ? t.substring(0, 32) : t;
    }

    /**
     * The base is shortened so that base plus suffix stays within the 32-char cap.
     */
    private String uniqueName(String base) {
        if (!loadouts.containsKey(base)) return base;
        int n = 2;
        while (loadouts.containsKey(suffixed(base, n))) n++;
        return suffixed(base, n);
    }

    private static String suffixed(String base, int n) {
        String suffix = " (" + n + ")";
        return base.substring(0, Math.min(base.length(), 32 - suffix.length())) + suffix;
    }

    /** Snapshot the current setup as a new loadout (auto-suffixes duplicate names:
        "Gacha" already exists -> saves as "Gacha (2)"). Returns the name saved under, or null on a bad name. */
    public String saveCurrent(String name) {
        ensureLoaded();
        String clean = cleanName(name);
        if (clean == null) return null;
        clean = uniqueName(clean);
        loadouts.put(clean, snapshot(clean));
        active = clean;
        saveSoon();
        return clean;
    }

    /** Overwrite an existing loadout with the current setup. False if it doesn't exist. */
    public boolean overwrite(String name) {
        ensureLoaded();
        String clean = cleanName(name);
        if (clean == null || !loadouts.containsKey(clean)) return false;
        loadouts.put(clean, snapshot(clean));
        active = clean;
        saveSoon();
        return true;
    }

    public boolean delete(String name) {
        ensureLoaded();
        String clean = cleanName(name);
        if (clean == null || loadouts.remove(clean) == null) return false;
        // Deleting the active loadout leaves no loadout active.
        if (clean.equals(active)) active = "";
        saveSoon();
        return true;
    }

    public boolean rename(String oldName, String newName) {
        ensureLoaded();
        String from = cleanName(oldName), to = cleanName(newName);
        if (from == null || to == null || !loadouts.containsKey(from)) return false;
        // Renaming to the same name is allowed. Remove then put moves the loadout to the end of
        // the cycle order.
        if (loadouts.containsKey(to) && !to.equals(from)) return false;
        Loadout l = loadouts.remove(from);
        loadouts.put(to, new Loadout(to, l.settings(), l.cape()));
        if (from.equals(active)) active = to;
        saveSoon();
        return true;
    }

    /**
     * Null before the client or module manager exists; the settings are then neither captured nor
     * applied.
     */
    private calridor.module.Module cosmeticsModule() {
        if (CalridorClient.getInstance() == null
                || CalridorClient.getInstance().getModuleManager() == null) return null;
        return CalridorClient.getInstance().getModuleManager().getModule("Cosmetics");
    }

    private Loadout snapshot(String name) {
        LinkedHashMap<String, Double> settings = new LinkedHashMap<>();
        calridor.module.Module mod = cosmeticsModule();
        if (mod != null) {
            for (Setting s : mod.getSettings()) {
                // Keybinds and excluded mode settings are skipped.
                if (EXCLUDED.contains(s.id) || s.type == Setting.Type.KEYBIND) continue;
                settings.put(s.id, s.value);
            }
        }
        // Also remember the selected cape.
        String cape = "";
        try {
            CapeManager.CapeEntry entry = CapeManager.getInstance().getSelectedEntry();
            if (entry != null) cape = entry.fileName();
        } catch (Throwable ignored) {}
        return new Loadout(name, settings, cape);
    }

    /** Apply a loadout. Only writes settings that actually changed and fires
        fireOnChange() for them. Returns false if missing. */
    public boolean apply(String name) {
        ensureLoaded();
        String clean = cleanName(name);
        if (clean == null) return false;
        Loadout l = loadouts.get(clean);
        if (l == null) return false;

        calridor.module.Module mod = cosmeticsModule();
        if (mod != null) {
            Setting wm = mod.getSetting("wingMode");
            // These writes bypass fireOnChange, unlike the loop below.
            if (wm != null && wm.value < 1) wm.value = 1;   // make sure the wing slot shows
            Setting hm = mod.getSetting("haloMode");
            if (hm != null && hm.value < 1) hm.value = 1;   // make sure the halo slot shows
            for (Map.Entry<String, Double> e : l.settings().entrySet()) {
                Setting s = mod.getSetting(e.getKey());
                if (s == null || EXCLUDED.contains(s.id)) continue;
                double v = e.getValue();
                // Saved values are clamped to the setting's current range. Example: a saved 5 with
                // max 3 applies as 3.
                if (v < s.min) v = s.min;
                if (v > s.max) v = s.max;
                // Only changed values are written, so unchanged settings fire nothing.
                if (s.value != v) { s.value = v; s.fireOnChange(); }
            }
        }
        // Restore the selected cape as part of the look.
        if (!l.cape().isEmpty()) {
            try { CapeManager.getInstance().select(l.cape()); }
            catch (Throwable t) { Log.warn("[Wardrobe] cape select failed", t); }
        }

        active = l.name();
        saveSoon();
        notify(l.name());
        return true;
    }

    /** Jump to the next saved loadout in order (wraps). Returns true if applied. */
    public boolean cycle() {
        ensureLoaded();
        if (loadouts.isEmpty()) return false;
        List<String> names = new ArrayList<>(loadouts.keySet());
        // If active is not found (e.g. "" or a deleted name), the first loadout is used. Example:
        // with 3 names and active at index 2, the next one is index 0.
        int idx = names.indexOf(active);
        String next = names.get(idx < 0 ? 0 : (idx + 1) % names.size());
        return apply(next);
    }

    private void notify(String name) {
        try { NotificationRenderer.push("Wardrobe", name, NotificationRenderer.Type.INFO); }
        catch (Throwable ignored) {}
    }

    /** The name, marked when it is the active loadout. */
    public String describe(String name) {
        ensureLoaded();
        return name + (name.equals(active) ? " \u00a7a*" : "");
    }
}
