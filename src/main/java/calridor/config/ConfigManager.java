/*
 * Persists the client's module state to named text files in one directory and restores it, one
 * line per entry with a one-letter prefix. save and exportConfig walk every module from the module
 * manager and write M, L, K and S lines, then the theme and the in-memory raw values. load reads
 * the lines back in file order, applies each one to the matching module, and applies the
 * force-disabled categories collected from F lines only after the whole file is read. The
 * raw-value map and the force-disabled set are instance state: each successful load replaces them,
 * and the next save writes them out. Files paired with a sibling .official marker are protected
 * from save and delete, and every text entry point filters out R lines whose key is on a fixed
 * secret list.
 */
package calridor.config;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import calridor.CalridorClient;
import calridor.module.Module;
import calridor.module.Setting;
import calridor.ui.clickgui.Theme;
import calridor.util.Log;

/**
 * Manages multiple named configurations. Each config is a separate file under
 * {@code <game dir>/calridor/configs/<name>.cfg} and persists all module
 * states (enabled, visibility, keybind, settings).
 * <p>
 * Config file format (one entry per line):
 * <pre>
 *   F:&lt;DisplayName&gt;                                — category force-disabled for this config on load
 *   M:&lt;ModuleName&gt;=&lt;true|false&gt;                     — enabled state
 *   L:&lt;ModuleName&gt;=&lt;true|false&gt;                     — ArrayList visibility
 *   K:&lt;ModuleName&gt;=&lt;keycode&gt;                        — keybind
 *   S:&lt;ModuleName&gt;:&lt;SettingId&gt;=&lt;value&gt;              — setting value
 *   T:&lt;ThemeName&gt;                                  — GUI colour theme
 *   R:&lt;key&gt;=&lt;value&gt;                                 — raw GUI/HUD layout value
 * </pre>
 */
public class ConfigManager {
    /**
     * Directory that holds both the .cfg files and the .official marker files; it is fixed at
     * construction.
     */
    private final Path configDir;
    /**
     * Name that autoSave writes to; it changes only after a save or load completes its file work,
     * so an IO failure leaves it as it was.
     */
    private String currentConfig = "Default";
    /** Display-names of categories that are force-disabled for this config. */
    private final java.util.Set<String> forceDisabledCategories = new java.util.HashSet<>();

    /** Raw GUI/HUD layout values. */
    private final java.util.Map<String, String> rawValues = new java.util.HashMap<>();

    public ConfigManager() {
        // Resolves calridor/configs under the directory held in field_1697 of the object returned
        // by class_310.method_1551(), so that object must already exist when the manager is
        // constructed.
        this.configDir = net.minecraft.class_310.method_1551().field_1697.toPath()
                .resolve("calridor").resolve("configs");
        // A failure to create the directory is only logged; later file calls then go through their
        // own IOException handlers.
        try { Files.createDirectories(configDir); } catch (IOException e) { Log.warn("[ConfigManager] Swallowed error", e); }
    }

    public String getCurrentConfig() { return currentConfig; }

    /** The set of force-disabled category display-names for the current config. */
    public java.util.Set<String> getForceDisabledCategories() { return forceDisabledCategories; }

    /** True for an official (built-in) config. These cannot be saved over or
     * deleted; only loaded. Detected by the {@code .official} marker file. */
    public boolean isOfficial(String name) {
        // Only the marker's existence matters. A marker with no matching .cfg still counts as
        // official and is listed.
        return java.nio.file.Files.exists(configDir.resolve(name + ".official"));
    }

    /** List all saved config names (without .cfg extension) plus official ones; "Default" if none exist. */
    public List<String> listConfigs() {
        // The LinkedHashSet removes the duplicate when a name has both a .cfg and an .official
        // file, so Foo.cfg plus Foo.official yields Foo once.
        java.util.Set<String> configs = new java.util.LinkedHashSet<>();
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(configDir, "*.cfg")) {
            for (Path p : ds) {
                String name = p.getFileName().toString().replace(".cfg", "");
                configs.add(name);
            }
        } catch (IOException e) { Log.warn("[ConfigManager] Swallowed error", e); }
        configs.addAll(listOfficialConfigs());
        // Default is offered only when the directory holds no configs at all; load creates its
        // file on demand.
        if (configs.isEmpty()) configs.add("Default");
        List<String> sorted = new ArrayList<>(configs);
        // Case-insensitive order, so 'alpha' sorts before 'Beta'.
        sorted.sort(String::compareToIgnoreCase);
        return sorted;
    }
    /** Configs stamped official by a {@code .official} marker, to flag in the picker. */
    public List<String> listOfficialConfigs() {
        List<String> official = new ArrayList<>();
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(configDir, "*.official")) {
            for (Path p : ds) official.add(p.getFileName().toString().replace(".official", ""));
        } catch (IOException e) { Log.warn("[ConfigManager] Swallowed error", e); }
        return official;
    }

    /** Save current module states and settings to the named config file. No-op if the name is a built-in official config. */
    public void save(String name) {
        // Module manager not ready yet — nothing to save
        if (CalridorClient.getInstance().getModuleManager() == null) return;
        // Official configs are read-only here, so saving while one is active, including through
        // autoSave, writes nothing and currentConfig stays on it.
        if (isOfficial(name)) return;
        try {
            List<String> lines = new ArrayList<>();
            for (Module m : CalridorClient.getInstance().getModuleManager().getModules()) {
                lines.add("M:" + m.name + "=" + m.isEnabled());
                lines.add("L:" + m.name + "=" + m.showInList());
                lines.add("K:" + m.name + "=" + m.getKeyBind());
                for (Setting s : m.getSettings()) {
                    // Setting values are written in their default string form; load parses them
                    // back with Double.parseDouble.
                    lines.add("S:" + m.name + ":" + s.id + "=" + s.value);
                }
            }
            // Persist the active theme with the config.
            lines.add("T:" + Theme.current.name);
            // Raw GUI/HUD layout values.
            for (var e : rawValues.entrySet()) {
                if (isSecretRawKey(e.getKey())) continue; // never persist credentials
                lines.add("R:" + e.getKey() + "=" + e.getValue());
            }
            // Files.write replaces the whole file, so entries that exist only in the old file,
            // such as F lines, are not carried over.
            Files.write(configDir.resolve(name + ".cfg"), lines);
            currentConfig = name;
        } catch (IOException e) {
            Log.warn("[ConfigManager] IO failure", e);
        }
    }

    /**
     * Load a named config. No-op for names without a file, except "Default",
     * which is created from the current state.
     */
    public void load(String name) {
        // Module manager not ready yet — nothing to load into
        if (CalridorClient.getInstance().getModuleManager() == null) return;
        Path file = configDir.resolve(name + ".cfg");
        if (!Files.exists(file)) {
            // Only a missing Default is created, by saving the current state. Any other missing
            // name leaves all state untouched.
            if ("Default".equals(name)) save("Default");
            return;
        }
        try {
            // State from the previous config is cleared before reading, so categories and raw
            // values absent from this file are gone. Enabled, list and key values are not reset,
            // so modules the file omits keep their prior values.
            forceDisabledCategories.clear();
            for (Module m : CalridorClient.getInstance().getModuleManager().getModules()) m.setForceDisabled(false);
            rawValues.clear();
            List<String> lines = Files.readAllLines(file);
            for (String line : lines) {
                if (line.startsWith("F:")) {
                    String cat = line.substring(2).trim();
                    if (!cat.isEmpty()) forceDisabledCategories.add(cat);
                } else if (line.startsWith("T:")) {
                    // theme colour preset — restore the chosen GUI palette
                    String themeName = line.substring(2);
                    // The rest of the line goes untrimmed to Theme.byName.
                    Theme.current = Theme.byName(themeName);
                } else if (line.startsWith("M:")) {
                    // Splitting with limit 2 keeps any later '=' inside the value. A line with no
                    // '=' gives one part and is skipped.
                    String[] parts = line.substring(2).split("=", 2);
                    if (parts.length == 2) {
                        Module m = CalridorClient.getInstance().getModuleManager().getModule(parts[0]);
                        if (m != null) {
                            boolean enabled = Boolean.parseBoolean(parts[1]);
                            // Only call setEnabled when the config's desired state differs,
                            // so modules don't run their toggle logic needlessly on load.
                            if (enabled != m.isEnabled()) {
                                // Throwable is caught per module, so one failing toggle does not
                                // stop the rest of the file from loading.
                                try { m.setEnabled(enabled); }
                                catch (Throwable t) { Log.warn("[Config] module " + parts[0] + " enable failed", t); }
                            }
                        }
                    }
                } else if (line.startsWith("L:")) {
                    String[] parts = line.substring(2).split("=", 2);
                    if (parts.length == 2) {
                        Module m = CalridorClient.getInstance().getModuleManager().getModule(parts[0]);
                        if (m != null) m.setShowInList(Boolean.parseBoolean(parts[1]));
                    }
                } else if (line.startsWith("K:")) {
                    String[] parts = line.substring(2).split("=", 2);
                    if (parts.length == 2) {
                        Module m = CalridorClient.getInstance().getModuleManager().getModule(parts[0]);
                        if (m != null) {
                            // A non-numeric keycode is ignored and the previous binding stays.
                            try { m.setKeyBind(Integer.parseInt(parts[1])); }
                            catch (NumberFormatException ignored) {}
                        }
                    }
                } else if (line.startsWith("R:")) {
                    String[] parts = line.substring(2).split("=", 2);
                    // Secret keys are dropped even when the file contains them, so they never
                    // reach rawValues.
                    if (parts.length == 2 && !isSecretRawKey(parts[0])) rawValues.put(parts[0], parts[1]);
                } else if (line.startsWith("S:")) {
                    String rest = line.substring(2);
                    // The last colon separates the module name from the setting, so
                    // 'S:A:B:speed=2' gives module 'A:B', id 'speed' and value 2. A setting id
                    // therefore cannot contain a colon.
                    int lastColon = rest.lastIndexOf(':');
                    // lastColon > 0 rejects an empty module name such as 'S::x=1'.
                    if (lastColon > 0) {
                        String modName = rest.substring(0, lastColon);
                        String[] kv = rest.substring(lastColon + 1).split("=", 2);
                        if (kv.length == 2) {
                            Module m = CalridorClient.getInstance().getModuleManager().getModule(modName);
                            if (m != null) {
                                Setting s = m.getSetting(kv[0]);
                                if (s != null) {
                                    try { s.value = Double.parseDouble(kv[1]); }
                                    catch (NumberFormatException ignored) {}
                                }
                            }
                        }
                    }
                }
            }
            currentConfig = name;
            // Apply any force-disabled categories for this config — turn their
            // modules off and lock them off.
            if (!forceDisabledCategories.isEmpty()) {
                for (Module m : CalridorClient.getInstance().getModuleManager().getModules()) {
                    for (String cat : forceDisabledCategories) {
                        // A category matches by its display name or by its enum constant name,
                        // both compared case-insensitively.
                        if (m.category.displayName.equalsIgnoreCase(cat)
                            || m.category.name().equalsIgnoreCase(cat)) {
                            if (m.isEnabled()) m.setEnabled(false);
                            // The lock is set even on modules that were already off, and the next
                            // load clears it again before reading.
                            m.setForceDisabled(true);
                        }
                    }
                }
            }
        } catch (IOException e) {
            Log.warn("[ConfigManager] IO failure", e);
        }
    }

    /** Delete a config file. No-op for built-ins. */
    public void delete(String name) {
        // Only the .cfg is removed; a missing file is not an error.
        if (isOfficial(name)) return;
        try { Files.deleteIfExists(configDir.resolve(name + ".cfg")); }
        catch (IOException e) { Log.warn("[ConfigManager] Swallowed error", e); }
    }

    /** Save the current config automatically. */
    public void autoSave() {
        // Writes to whichever config was last loaded or saved, initially Default, and does nothing
        // when that config is official.
        save(currentConfig);
    }

    // ── Raw GUI/HUD layout values (R: lines) ───────────────────────────────

    /** Store (or overwrite) a raw GUI/HUD value. Persisted on the next {@link #save}. */
    public void putRaw(String key, String value) { rawValues.put(key, value); }

    /** Read a raw GUI/HUD value, or {@code fallback} if absent. */
    public String getRaw(String key, String fallback) { return rawValues.getOrDefault(key, fallback); }

    /** All raw GUI/HUD keys currently held. */
    public java.util.Set<String> rawKeys() { return java.util.Set.copyOf(rawValues.keySet()); }

    /** Forget a raw GUI/HUD value. */
    public void removeRaw(String key) { rawValues.remove(key); }

    /** Write a bundled config into the configs dir under the given name (only if
     *  no config with that name exists yet) and mark it official. */
    public void extractOfficial(String name, String content) {
        try {
            // An existing .cfg with this name keeps its content; bundled text is written only when
            // no such file exists.
            Path cfgPath = configDir.resolve(name + ".cfg");
            if (!Files.exists(cfgPath)) {
                Files.writeString(cfgPath, content);
            }
            Path officialMarker = configDir.resolve(name + ".official");
            // The marker is ensured even when the .cfg already existed, which makes that name
            // read-only for save and delete.
            if (!Files.exists(officialMarker)) Files.createFile(officialMarker);
        } catch (IOException e) { Log.warn("[ConfigManager] Swallowed error", e); }
    }

    /** Serialize the current config to a string. */
    public String exportConfig() {
        // Returns an empty string before the module manager exists. Otherwise it uses the same
        // line layout as save, does not check for official configs, and never touches the disk.
        if (CalridorClient.getInstance().getModuleManager() == null) return "";
        StringBuilder sb = new StringBuilder();
        for (Module m : CalridorClient.getInstance().getModuleManager().getModules()) {
            sb.append("M:").append(m.name).append("=").append(m.isEnabled()).append('\n');
            sb.append("L:").append(m.name).append("=").append(m.showInList()).append('\n');
            sb.append("K:").append(m.name).append("=").append(m.getKeyBind()).append('\n');
            for (Setting s : m.getSettings()) {
                sb.append("S:").append(m.name).append(':').append(s.id).append('=').append(s.value).append('\n');
            }
        }
        sb.append("T:").append(Theme.current.name).append('\n');
        for (var e : rawValues.entrySet()) {
            if (isSecretRawKey(e.getKey())) continue; // never export credentials
            sb.append("R:").append(e.getKey()).append('=').append(e.getValue()).append('\n');
        }
        return sb.toString();
    }

    /** Import a config from a string: writes file + reloads. */
    public void importConfig(String name, String content) {
        if (CalridorClient.getInstance().getModuleManager() == null) return;
        try {
            // The text is scrubbed before it is written. Then load applies it and makes it
            // current, filtering secret R lines again as it reads.
            Files.writeString(configDir.resolve(name + ".cfg"), scrubSecretLines(content));
            load(name);
        } catch (IOException e) {
            Log.warn("[ConfigManager] IO failure", e);
        }
    }

    /**
     * Write raw config text to a named file WITHOUT loading it.
     */
    public void saveConfigText(String name, String content) {
        try {
            // Recreates the directory in case it was removed after construction.
            Files.createDirectories(configDir);
            Files.writeString(configDir.resolve(name + ".cfg"), scrubSecretLines(content));
        } catch (IOException e) {
            Log.warn("[ConfigManager] IO failure", e);
        }
    }

    /**
     * Like {@link #saveConfigText} but never overwrites — if {@code name.cfg} already
     * exists it picks "name (2).cfg", "name (3).cfg" … so every saved config is a
     * distinct row in the picker. A null or empty name falls back to "config". Returns the
     * file name actually used (without the {@code .cfg} extension), or null on failure.
     */
    public String saveConfigTextUnique(String name, String content) {
        try {
            Files.createDirectories(configDir);
            // Every character other than letters, digits, underscore, dot and hyphen becomes '_',
            // so 'my cfg/1' becomes 'my_cfg_1'.
            String base = (name == null || name.isEmpty()) ? "config" : name.replaceAll("[^A-Za-z0-9_.-]", "_");
            String out = base;
            int n = 2;
            while (Files.exists(configDir.resolve(out + ".cfg"))) out = base + " (" + (n++) + ")";
            Files.writeString(configDir.resolve(out + ".cfg"), scrubSecretLines(content));
            return out;
        } catch (IOException e) {
            Log.warn("[ConfigManager] IO failure", e);
            return null;
        }
    }

    /** Read a config's raw text by name (or null if missing). */
    public String readConfig(String name) {
        if (name == null || name.isEmpty()) return null;
        try {
            Path f = configDir.resolve(name + ".cfg");
            // The returned text is scrubbed too, so callers never see secret lines even from older
            // files.
            return Files.exists(f) ? scrubSecretLines(Files.readString(f)) : null;
        } catch (IOException e) { return null; }
    }

    // ── Secret scrubbing for the persisted R: layer ──────────────────────────
    // Credentials must never be written to a config file. This strips any R:
    // line whose key is secret.
    /** Keys that must NEVER be written to a config file. */
    private static final java.util.Set<String> SECRET_RAW_KEYS =
            java.util.Set.of("cloudkey");

    /** True if this raw key must never be persisted to a config file. */
    private static boolean isSecretRawKey(String key) {
        // The key is lower-cased with the ROOT locale and trimmed, so ' CloudKey ' matches the
        // entry. A null key is never secret.
        return key != null && SECRET_RAW_KEYS.contains(key.toLowerCase(java.util.Locale.ROOT).trim());
    }

    /** Remove any secret-bearing R: lines from a config document. */
    public static String scrubSecretLines(String content) {
        if (content == null || content.isEmpty()) return content;
        if (!content.contains("R:")) return content; // fast path: nothing secret possible
        StringBuilder out = new StringBuilder(content.length());
        // Limit -1 keeps trailing empty strings, so 'a\nb\n' splits into a, b and ''. Rebuilding
        // gives 'a\nb\n\n', and dropping the last newline restores 'a\nb\n'.
        for (String line : content.split("\n", -1)) {
            if (isSecretLine(line)) continue;
            out.append(line).append('\n');
        }
        // Every kept line got a '\n' appended, one more than the original separators;
        // drop the last so the original trailing EOL (or its absence) is kept.
        String res = out.toString();
        if (res.endsWith("\n")) res = res.substring(0, res.length() - 1);
        return res;
    }

    /** True if a single config line is a secret-bearing R: entry. */
    public static boolean isSecretLine(String line) {
        if (line == null) return false;
        // Trimming also strips a trailing '\r', so lines from CRLF text are matched as well.
        String t = line.trim();
        if (!t.startsWith("R:")) return false;
        int eq = t.indexOf('=');
        // Without an '=', the whole remainder is the key, so a bare 'R:cloudkey' line is also
        // treated as secret.
        String key = eq < 0 ? t.substring(2) : t.substring(2, eq);
        return isSecretRawKey(key);
    }

    /** Scrub secret lines from every saved {@code .cfg} (on-disk migration). */
    public void scrubSecretLinesFromAllConfigs() {
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(configDir, "*.cfg")) {
            for (Path p : ds) {
                String content = Files.readString(p);
                String cleaned = scrubSecretLines(content);
                // Only files whose text actually changed are rewritten.
                if (!cleaned.equals(content)) Files.writeString(p, cleaned);
            }
        } catch (IOException e) { Log.warn("[ConfigManager] Swallowed error", e); }
    }

    /**
     * If the named config file lacks the given R: key, append it, without
     * overwriting an existing value.
     */
    public void ensureRawInConfig(String name, String key, String value) {
        // Never write a secret credential to a config file.
        if (isSecretRawKey(key)) return;
        try {
            Path file = configDir.resolve(name + ".cfg");
            // Presence is a substring test for 'R:key=' over the whole file text; an existing
            // value, whatever it is, is left alone.
            String marker = "R:" + key + "=";
            String content = Files.exists(file) ? Files.readString(file) : "";
            if (!content.contains(marker)) {
                // A newline goes first only when the file has text that does not end in one, so
                // the new entry always starts its own line. A missing file is created holding just
                // this line.
                String add = (content.isEmpty() || content.endsWith("\n")) ? "" : "\n";
                Files.writeString(file, content + add + marker + value + "\n");
            }
        } catch (IOException e) { Log.warn("[ConfigManager] Swallowed error", e); }
    }
}
