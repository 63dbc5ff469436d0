package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/** Stand-in of the host (Minecraft's Registry, intermediary class_2378): ids, raw ids and keyed entries. */
public class class_2378<T> {
    private final List<T> byRawId = new ArrayList<>();
    private final Map<class_2960, T> byId = new HashMap<>();
    private final Map<T, class_2960> ids = new HashMap<>();
    /** Keyed entries (registry references) the world's registries hand out; filled by whoever sets the world up. */
    public final Map<class_5321<T>, class_6880.class_6883<T>> entries = new HashMap<>();

    /** register(registry, id, entry) */
    public static <V, T extends V> T method_10230(class_2378<V> registry, class_2960 id, T value) {
        // Duplicates are accepted here, and a later id replaces the earlier mapping, where the
        // game's registry throws on a duplicate key.
        registry.byRawId.add(value);
        registry.byId.put(id, value);
        registry.ids.put(value, id);
        return value;
    }

    /** getRawId: -1 when not registered */
    public int method_10206(T value) { return byRawId.indexOf(value); }

    /** getId: null when not registered */
    public class_2960 method_10221(T value) { return ids.get(value); }

    /** getOptional(Identifier) */
    public Optional<T> method_17966(class_2960 id) { return Optional.ofNullable(byId.get(id)); }

    /** getOrThrow(RegistryKey) */
    public class_6880.class_6883<T> method_46747(class_5321<T> key) {
        class_6880.class_6883<T> entry = entries.get(key);
        if (entry == null) throw new IllegalStateException("Missing key in registry: " + key);
        return entry;
    }
}
