package net.minecraft;

/** Stand-in of the host (Minecraft's RegistryKeys, intermediary class_7924): the registry keys the mod names. */
public final class class_7924 {
    public static final class_5321<class_2378<class_1887>> field_41265 = new class_5321<>( // ENCHANTMENT
            class_2960.method_60655("minecraft", "root"), class_2960.method_60655("minecraft", "enchantment"));

    private class_7924() {}
}
