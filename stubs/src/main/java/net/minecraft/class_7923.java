package net.minecraft;

import java.lang.invoke.MethodHandles;

/** Stand-in of the host (Minecraft's Registries, intermediary class_7923): the block registry, holding every class_2246 block. */
public final class class_7923 {
    public static final class_2378<class_2248> field_41175 = new class_2378<>(); // BLOCK

    static {
        try {
            MethodHandles.lookup().ensureInitialized(class_2246.class); // registers the blocks
        } catch (IllegalAccessException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private class_7923() {}
}
