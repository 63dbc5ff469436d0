package net.minecraft;

import java.util.HashMap;
import java.util.Map;

/** Stand-in of the host (Minecraft's DynamicRegistryManager, intermediary class_5455): the world's registries by key. */
public class class_5455 {
    public final Map<class_5321<?>, class_2378<?>> registries = new HashMap<>();

    /** getOrThrow(RegistryKey): an empty registry is made for a key not seen yet */
    @SuppressWarnings("unchecked")
    public <E> class_2378<E> method_30530(class_5321<class_2378<E>> key) {
        // Minecraft throws for a missing key instead of making a registry.
        return (class_2378<E>) registries.computeIfAbsent(key, k -> new class_2378<>());
    }
}
