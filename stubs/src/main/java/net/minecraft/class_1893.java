package net.minecraft;

/** Stand-in of the host (Minecraft's Enchantments, intermediary class_1893): the enchantment keys the mod names. */
public final class class_1893 {
    private class_1893() {}

    /** PROTECTION */
    public static final class_5321<class_1887> field_9111 = of("protection");
    /** BLAST_PROTECTION */
    public static final class_5321<class_1887> field_9129 = of("blast_protection");
    /** EFFICIENCY */
    public static final class_5321<class_1887> field_9131 = of("efficiency");
    /** DENSITY */
    public static final class_5321<class_1887> field_50157 = of("density");
    /** BREACH */
    public static final class_5321<class_1887> field_50158 = of("breach");

    private static class_5321<class_1887> of(String id) {
        return new class_5321<>(class_7924.field_41265.value, class_2960.method_60655("minecraft", id));
    }
}
