package net.minecraft;

/** Stand-in of the host (Minecraft's EntityAttributes, intermediary class_5134): the attributes the mod names. */
public final class class_5134 {
    private class_5134() {}

    /** ARMOR_TOUGHNESS */
    public static final class_6880<class_1320> field_23725 = of("armor_toughness", 0.0);
    /** BLOCK_INTERACTION_RANGE */
    public static final class_6880<class_1320> field_47758 = of("block_interaction_range", 4.5);
    /** ENTITY_INTERACTION_RANGE */
    public static final class_6880<class_1320> field_47759 = of("entity_interaction_range", 3.0);
    /** STEP_HEIGHT */
    public static final class_6880<class_1320> field_47761 = of("step_height", 0.6);
    /** FALL_DAMAGE_MULTIPLIER */
    public static final class_6880<class_1320> field_49077 = of("fall_damage_multiplier", 1.0);
    /** GRAVITY */
    public static final class_6880<class_1320> field_49078 = of("gravity", 0.08);
    /** SAFE_FALL_DISTANCE */
    public static final class_6880<class_1320> field_49079 = of("safe_fall_distance", 3.0);

    private static class_6880<class_1320> of(String id, double def) {
        return new class_6880.class_6883<>(new class_1320(id, def));
    }
}
