package calridor.ui.clickgui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import calridor.module.Category;
import calridor.module.Setting;

/**
 * Keyword search DSL for the ClickGUI search bar. A query is whitespace-separated terms;
 * each term is either a bare word (free-text, matches name OR description) or a field-prefixed
 * term that constrains one facet:
 *
 *   category:<combat|movement|...>   cat:combat     c:mov   - category name match
 *   setting:<name>                   set:fps        s:cps   - module HAS a setting whose name/id contains
 *   name:<text>                      n:click                - module name only
 *   desc:<text>                      d:damage               - description only
 *   enabled:true|false               on:yes                 - module enabled state
 *
 * Facets AND together; free-text words also AND (all must appear somewhere). Unknown prefixes are
 * treated as free text so partial typing never errors. Empty / no query matches everything.
 */
public final class ModuleSearch {

    /** Parsed query. Lists are lowercased + trimmed; {@code enabled} is a tri-state filter. */
    public record Query(List<String> free, List<String> names, List<String> descs,
                        List<String> cats, List<String> settings, Boolean enabled) {
        /**
         * enabled == null means no state filter; any set value, even false, makes the query
         * non-empty.
         */
        public boolean isEmpty() {
            return free.isEmpty() && names.isEmpty() && descs.isEmpty()
                    && cats.isEmpty() && settings.isEmpty() && enabled == null;
        }
    }

    private static final Query EMPTY = new Query(List.of(), List.of(), List.of(), List.of(), List.of(), null);

    private ModuleSearch() {}

    public static Query empty() { return EMPTY; }

    /** Parse a raw query string. Pass null/blank -> empty query (matches all). */
    public static Query parse(String raw) {
        if (raw == null || raw.isBlank()) return EMPTY;
        List<String> free = new ArrayList<>();
        List<String> names = new ArrayList<>();
        List<String> descs = new ArrayList<>();
        List<String> cats = new ArrayList<>();
        List<String> sets = new ArrayList<>();
        Boolean enabled = null;

        // Lowercased once with Locale.ROOT, so matching doesn't depend on the user's locale.
        // trim() keeps split from yielding an empty first token.
        for (String tok : raw.toLowerCase(Locale.ROOT).trim().split("\\s+")) {
            if (tok.isEmpty()) continue;
            int i = tok.indexOf(':');
            // Only a colon after the first character counts as a prefix; ":fly" stays as the free
            // term ":fly".
            String key = i > 0 ? tok.substring(0, i) : "";
            String val = i > 0 ? tok.substring(i + 1) : tok;
            // A prefix with nothing after it, such as a half-typed "cat:", is dropped and filters
            // nothing.
            if (val.isEmpty()) continue;
            switch (key) {
                case "category", "cat", "c" -> cats.add(val);
                case "setting", "set", "s" -> sets.add(val);
                case "name", "n" -> names.add(val);
                case "desc", "description", "d" -> descs.add(val);
                // The last enabled term wins. Anything not true-like counts as false, e.g. "on:no"
                // and "on:off" both mean disabled.
                case "enabled", "on" ->
                        enabled = val.startsWith("t") || val.startsWith("y") || val.equals("1") || val.startsWith("on");
                // For an unknown prefix only the text after the colon is kept, e.g. "x:fly"
                // searches for "fly".
                default -> free.add(val); // unknown prefix / plain word -> free text
            }
        }
        return new Query(free, names, descs, cats, sets, enabled);
    }

    /** True if {@code m} (in category {@code c}) satisfies the query. */
    public static boolean matches(Query q, calridor.module.Module m, Category c) {
        if (q == null || q.isEmpty()) return true;
        String name = m.name == null ? "" : m.name.toLowerCase(Locale.ROOT);
        String desc = m.description == null ? "" : m.description.toLowerCase(Locale.ROOT);
        // A category term matches either the display name or the enum constant name.
        String catA = c == null ? "" : c.displayName.toLowerCase(Locale.ROOT);
        String catB = c == null ? "" : c.name().toLowerCase(Locale.ROOT);

        for (String cv : q.cats()) if (!(catA.contains(cv) || catB.contains(cv))) return false;
        for (String nv : q.names()) if (!name.contains(nv)) return false;
        for (String dv : q.descs()) if (!desc.contains(dv)) return false;
        for (String sv : q.settings()) if (!hasSetting(m, sv)) return false;
        for (String fv : q.free()) if (!(name.contains(fv) || desc.contains(fv))) return false;
        // A disabled-only filter rejects enabled modules and vice versa.
        if (q.enabled() != null && m.isEnabled() != q.enabled()) return false;
        return true;
    }

    /**
     * A module without settings never satisfies a setting term.
     */
    private static boolean hasSetting(calridor.module.Module m, String term) {
        List<Setting> list = m.getSettings();
        if (list == null) return false;
        for (Setting s : list) {
            String id = s.id == null ? "" : s.id.toLowerCase(Locale.ROOT);
            String nm = s.name == null ? "" : s.name.toLowerCase(Locale.ROOT);
            if (id.contains(term) || nm.contains(term)) return true;
        }
        return false;
    }
}
