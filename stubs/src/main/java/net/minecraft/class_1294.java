package net.minecraft;

/** Stand-in of the host (Minecraft's StatusEffects, intermediary class_1294): the effects the mod names. */
public final class class_1294 {
    private class_1294() {}

    /** SPEED */
    public static final class_6880<class_1291> field_5904 = of("speed", false, true);
    /** STRENGTH */
    public static final class_6880<class_1291> field_5910 = of("strength", false, true);
    /** RESISTANCE */
    public static final class_6880<class_1291> field_5907 = of("resistance", false, true);
    /** WEAKNESS */
    public static final class_6880<class_1291> field_5911 = of("weakness", false, false);
    /** LEVITATION */
    public static final class_6880<class_1291> field_5902 = of("levitation", false, false);
    /** SLOW_FALLING */
    public static final class_6880<class_1291> field_5906 = of("slow_falling", false, true);

    private static class_6880<class_1291> of(String id, boolean instant, boolean beneficial) {
        // Minecraft registers each effect in the status effect registry; this stub registers
        // nothing.
        return new class_6880.class_6883<>(new class_1291(id, instant, beneficial));
    }
}
