/*
 * Only these events exist, built directly rather than taken from the sound registry.
 */
package net.minecraft;

/** Stand-in of the host (Minecraft's SoundEvents, intermediary class_3417): the sound events the mod plays. */
public final class class_3417 {
    private class_3417() {}

    public static final class_6880.class_6883<class_3414> field_14622 = ref("block.note_block.pling");
    public static final class_6880.class_6883<class_3414> field_15015 = ref("ui.button.click");
    public static final class_3414 field_14627 = of("entity.experience_orb.pickup");
    public static final class_3414 field_26980 = of("block.amethyst_block.chime");
    public static final class_3414 field_19167 = of("block.bell.use");
    public static final class_3414 field_14709 = of("entity.player.levelup");
    public static final class_3414 field_14873 = of("entity.snowball.throw");
    public static final class_3414 field_15197 = of("entity.item.pickup");
    public static final class_3414 field_15051 = of("entity.cat.ambient");

    private static class_3414 of(String path) {
        return new class_3414(class_2960.method_60655("minecraft", path));
    }

    private static class_6880.class_6883<class_3414> ref(String path) {
        return new class_6880.class_6883<>(of(path));
    }
}
