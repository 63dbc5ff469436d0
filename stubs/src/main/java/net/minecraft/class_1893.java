package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** Stand-in of the host (Minecraft's Enchantments, intermediary class_1893): the enchantment keys the mod names. */
public final class class_1893 {
    private class_1893() {}

    /** every key below, in order: the game's world holds an enchantment for each */
    public static final List<class_5321<class_1887>> ALL = new ArrayList<>();

    /** PROTECTION */
    public static final class_5321<class_1887> field_9111 = of("protection");
    /** FEATHER_FALLING */
    public static final class_5321<class_1887> field_9129 = of("feather_falling");
    /** EFFICIENCY */
    public static final class_5321<class_1887> field_9131 = of("efficiency");
    /** DENSITY */
    public static final class_5321<class_1887> field_50157 = of("density");
    /** BREACH */
    public static final class_5321<class_1887> field_50158 = of("breach");

    private static class_5321<class_1887> of(String id) {
        class_5321<class_1887> key = new class_5321<>(class_7924.field_41265.value, class_2960.method_60655("minecraft", id));
        ALL.add(key);
        return key;
    }
}
