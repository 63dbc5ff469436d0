package calridor.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Block id list helpers.
 *
 * Block id lists are stored as one comma-separated string, so every
 * caller needs the same parsing, normalising, and de-duplication rules.
 */
public final class BlockList {
    private BlockList() { }

    /**
     * Normalise a raw Minecraft block id.
     *
     * @param raw raw user input, expected as {@code minecraft:name} or {@code name}
     * @return lower-case namespaced id, or an empty string when invalid
     */
    public static String normalise(String raw) {
        if (raw == null) return "";

        String id = raw.trim().toLowerCase();
        if (id.isEmpty()) return "";

        int colon = id.indexOf(':');
        // A bare name gets the minecraft namespace: " Stone " becomes "minecraft:stone".
        if (colon < 0) return id.isEmpty() ? "" : "minecraft:" + id;

        String namespace = id.substring(0, colon);
        String path      = id.substring(colon + 1);
        // Only the first colon splits. ":stone" and "minecraft:" are rejected, while "a:b:c" keeps
        // the path "b:c".
        if (namespace.isEmpty() || path.isEmpty()) return "";

        return namespace + ":" + path;
    }

    /**
     * Parse the setting string into normalised, de-duplicated ids.
     *
     * @param raw comma-separated input
     * @return ordered block ids
     */
    public static List<String> parse(String raw) {
        List<String> ids = new ArrayList<>();
        if (raw == null || raw.isEmpty()) return ids;

        for (String part : raw.split(",")) {
            String id = normalise(part);
            // The first occurrence wins and input order is kept. Invalid parts are dropped without
            // error.
            if (!id.isEmpty() && !ids.contains(id)) ids.add(id);
        }
        return ids;
    }

    /**
     * Serialise ids back into the persisted comma-separated format.
     *
     * @param ids block ids to serialise
     * @return comma-separated string
     */
    public static String write(Collection<String> ids) {
        if (ids == null || ids.isEmpty()) return "";
        // Joined with ", "; parse trims each part, so the output parses back to the same list.
        return String.join(", ", ids);
    }

    /**
     * Add an id to the list after normalising it and avoiding duplicates.
     *
     * @param ids target list
     * @param raw raw user input
     * @return true when a new id was added
     */
    public static boolean add(List<String> ids, String raw) {
        String id = normalise(raw);
        if (id.isEmpty() || ids.contains(id)) return false;

        ids.add(id);
        return true;
    }

    /**
     * Remove an id from the list after normalising it.
     *
     * @param ids target list
     * @param raw raw user input
     * @return true when an id was removed
     */
    public static boolean remove(List<String> ids, String raw) {
        // Invalid input normalises to "", which add never stores, so the result is false.
        return ids.remove(normalise(raw));
    }
}
