package net.minecraft;

/** Stand-in of the host (Minecraft's ParticleTypes, intermediary class_2398): the particle types the mod names, each named by its field. */
public final class class_2398 {
    /**
     * Unlike the game's, these types are never registered, and each carries only the field name
     * given here.
     */
    public static final class_2400 field_11201 = new class_2400("field_11201");
    public static final class_2400 field_11205 = new class_2400("field_11205");
    public static final class_2400 field_11207 = new class_2400("field_11207");
    public static final class_2400 field_11208 = new class_2400("field_11208");
    public static final class_2400 field_11211 = new class_2400("field_11211");
    public static final class_2400 field_11214 = new class_2400("field_11214");
    public static final class_2400 field_11230 = new class_2400("field_11230");
    public static final class_2400 field_11237 = new class_2400("field_11237");
    public static final class_2400 field_11240 = new class_2400("field_11240");
    public static final class_2400 field_22246 = new class_2400("field_22246");
    public static final class_2400 field_22247 = new class_2400("field_22247");
    public static final class_2400 field_22249 = new class_2400("field_22249");
    public static final class_2400 field_28013 = new class_2400("field_28013");
    public static final class_2400 field_28479 = new class_2400("field_28479");

    private class_2398() {}
}
