package net.minecraft;

/** Stand-in of the host (Minecraft's Blocks, intermediary class_2246): one registered instance of each block the mod names. */
public final class class_2246 {
    private static final class_3610 WATER_SOURCE = new class_3610(class_3612.field_15910, true);
    private static final class_3610 LAVA_SOURCE = new class_3610(class_3612.field_15908, true);

    public static final class_2248 field_10124 = block("air", 0, 0, false, true, class_3610.EMPTY);
    public static final class_2248 field_10540 = block("obsidian", 50, 1200, true, false, class_3610.EMPTY);
    public static final class_2248 field_9987 = block("bedrock", -1, 3600000, true, false, class_3610.EMPTY);
    public static final class_2248 field_10382 = block("water", 100, 100, false, true, WATER_SOURCE);
    public static final class_2248 field_10164 = block("lava", 100, 100, false, true, LAVA_SOURCE);
    public static final class_2248 field_10343 = block("cobweb", 4, 4, false, false, class_3610.EMPTY);
    /**
     * Never collides here, while the game gives powder snow a full collision shape for some
     * entities.
     */
    public static final class_2248 field_27879 = block("powder_snow", 0.25f, 0.25f, false, false, class_3610.EMPTY);
    public static final class_2248 field_10030 = block("slime_block", 0, 0, true, false, class_3610.EMPTY);
    public static final class_2248 field_10359 = block("hay_block", 0.5f, 0.5f, true, false, class_3610.EMPTY);
    /**
     * A full collision cube here, though the game's honey block has a slightly smaller collision
     * shape.
     */
    public static final class_2248 field_21211 = block("honey_block", 0, 0, true, false, class_3610.EMPTY);
    /**
     * A full collision cube here, unlike the game's narrow dripstone shape.
     */
    public static final class_2248 field_28048 = block("pointed_dripstone", 1.5f, 3, true, false, class_3610.EMPTY);
    public static final class_2248 field_10479 = block("short_grass", 0, 0, false, true, class_3610.EMPTY);
    public static final class_2248 field_10214 = block("tall_grass", 0, 0, false, true, class_3610.EMPTY);
    public static final class_2248 field_10112 = block("fern", 0, 0, false, true, class_3610.EMPTY);
    public static final class_2248 field_10313 = block("large_fern", 0, 0, false, true, class_3610.EMPTY);
    public static final class_2248 field_10428 = block("dead_bush", 0, 0, false, true, class_3610.EMPTY);
    public static final class_2248 field_10597 = block("vine", 0.2f, 0.2f, false, true, class_3610.EMPTY);
    public static final class_2248 field_28411 = block("glow_lichen", 0.2f, 0.2f, false, true, class_3610.EMPTY);
    // vegetation the mod compares by identity only; named by their intermediary fields
    public static final class_2248 field_42734 = block("field_42734", 0, 0, false, false, class_3610.EMPTY);
    public static final class_2248 field_42750 = block("field_42750", 0, 0, false, false, class_3610.EMPTY);
    public static final class_2248 field_28678 = block("field_28678", 0, 0, false, false, class_3610.EMPTY);
    public static final class_2248 field_28679 = block("field_28679", 0, 0, false, false, class_3610.EMPTY);

    private class_2246() {}

    private static class_2248 block(String id, float hardness, float resistance, boolean collides, boolean replaceable, class_3610 fluid) {
        class_2248 b = new class_2248();
        b.hardness = hardness;
        b.resistance = resistance;
        b.collides = collides;
        b.replaceable = replaceable;
        b.fluid = fluid;
        return class_2378.method_10230(class_7923.field_41175, class_2960.method_60655("minecraft", id), b);
    }
}
