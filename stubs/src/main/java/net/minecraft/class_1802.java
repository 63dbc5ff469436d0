package net.minecraft;

/** Stand-in of the host (Minecraft's Items, intermediary class_1802): one instance of each item the mod names, knowing its id. */
public final class class_1802 {
    public static final class_1792 field_8162 = item("air", new class_1792());
    public static final class_1792 field_8091 = item("wooden_sword", new class_1792(), 59, class_1839.field_8952, class_3489.field_42611);
    public static final class_1792 field_8528 = item("stone_sword", new class_1792(), 131, class_1839.field_8952, class_3489.field_42611);
    public static final class_1792 field_8371 = item("iron_sword", new class_1792(), 250, class_1839.field_8952, class_3489.field_42611);
    public static final class_1792 field_8845 = item("golden_sword", new class_1792(), 32, class_1839.field_8952, class_3489.field_42611);
    public static final class_1792 field_8802 = item("diamond_sword", new class_1792(), 1561, class_1839.field_8952, class_3489.field_42611);
    public static final class_1792 field_22022 = item("netherite_sword", new class_1792(), 2031, class_1839.field_8952, class_3489.field_42611);
    public static final class_1753 field_8102 = item("bow", new class_1753(), 384, class_1839.field_8953);
    public static final class_1764 field_8399 = item("crossbow", new class_1764(), 465, class_1839.field_8947);
    public static final class_1819 field_8255 = item("shield", new class_1819(), 336, class_1839.field_8949);
    public static final class_1792 field_8547 = item("trident", new class_1792(), 250, class_1839.field_8951);
    public static final class_1792 field_49814 = item("mace", new class_1792(), 500, class_1839.field_8952);
    public static final class_1792 field_8833 = item("elytra", new class_1792(), 432, class_1839.field_8952);
    public static final class_1792 field_8288 = item("totem_of_undying", new class_1792());
    public static final class_1792 field_8543 = item("snowball", new class_1792());
    public static final class_1792 field_8634 = item("ender_pearl", new class_1792());
    public static final class_1792 field_8803 = item("egg", new class_1792());
    public static final class_1792 field_8287 = item("experience_bottle", new class_1792());
    public static final class_1792 field_8449 = item("ender_eye", new class_1792());
    public static final class_1792 field_8378 = item("fishing_rod", new class_1792(), 64, class_1839.field_8952);
    public static final class_1792 field_49098 = item("wind_charge", new class_1792());
    public static final class_1792 field_8574 = item("potion", new class_1792(), 0, class_1839.field_8946);
    public static final class_1828 field_8436 = item("splash_potion", new class_1828());
    public static final class_1792 field_8103 = item("milk_bucket", new class_1792(), 0, class_1839.field_8946);
    public static final class_1792 field_20417 = item("honey_bottle", new class_1792(), 0, class_1839.field_8946);
    public static final class_1792 field_50140 = item("ominous_bottle", new class_1792(), 0, class_1839.field_8946);
    public static final class_1792 field_27070 = item("spyglass", new class_1792());
    public static final class_1792 field_39057 = item("goat_horn", new class_1792());
    public static final class_1755 field_8705 = item("water_bucket", new class_1755());
    public static final class_1747 field_8786 = item("cobweb", new class_1747());
    public static final class_1747 field_8281 = item("obsidian", new class_1747());
    public static final class_1792 field_8250 = item("field_8250", new class_1792());
    public static final class_1792 field_63384 = item("field_63384", new class_1792());
    public static final class_1792 field_63385 = item("field_63385", new class_1792());
    public static final class_1792 field_63386 = item("field_63386", new class_1792());
    public static final class_1792 field_63387 = item("field_63387", new class_1792());
    public static final class_1792 field_63388 = item("field_63388", new class_1792());
    public static final class_1792 field_63389 = item("field_63389", new class_1792());
    public static final class_1792 field_63390 = item("field_63390", new class_1792());
    public static final class_1792 field_8301 = item("end_crystal", new class_1792());
    public static final class_1792 field_8600 = item("stick", new class_1792());

    private class_1802() {}

    private static <T extends class_1792> T item(String id, T item) {
        item.id = "minecraft:" + id;
        StringBuilder name = new StringBuilder();
        // Builds the display name by capitalising each underscore-separated word of the id, so
        // "totem_of_undying" gives "Totem Of Undying"; the game takes names from translations,
        // where that item is "Totem of Undying".
        for (String w : id.split("_")) name.append(name.isEmpty() ? "" : " ").append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        item.name = name.toString();
        return item;
    }

    @SafeVarargs
    private static <T extends class_1792> T item(String id, T item, int maxDamage, class_1839 useAction, class_6862<class_1792>... tags) {
        item(id, item).maxDamage = maxDamage;
        item.useAction = useAction;
        item.tags.addAll(java.util.List.of(tags));
        return item;
    }
}
