package net.minecraft;

/** Stand-in of the host (Minecraft's DamageTypeTags, intermediary class_8103): the damage-type tags the mod names. */
public final class class_8103 {
    public static final class_6862<Object> field_42247 = new class_6862<>("minecraft:is_projectile"); // IS_PROJECTILE

    private class_8103() {}
}
