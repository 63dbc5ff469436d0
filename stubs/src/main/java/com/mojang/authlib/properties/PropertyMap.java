package com.mojang.authlib.properties;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Stand-in of the host (Mojang authlib's PropertyMap): properties by name, several per name. */
public class PropertyMap {
    public final Map<String, List<Property>> map = new LinkedHashMap<>();

    public Collection<Property> get(String key) { return map.getOrDefault(key, List.of()); }

    public boolean isEmpty() { return map.isEmpty(); }

    public Set<String> keySet() { return map.keySet(); }

    /** the number of properties */
    public int size() {
        int n = 0;
        for (List<Property> l : map.values()) n += l.size();
        return n;
    }
}
