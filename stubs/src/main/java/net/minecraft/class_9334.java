/*
 * Plain keys named by id, with no codec and no registry entry as in Minecraft.
 */
package net.minecraft;

/** Stand-in of the host (Minecraft's DataComponentTypes, intermediary class_9334): the component types the mod names. */
public final class class_9334 {
    private class_9334() {}

    /** ENCHANTMENTS */
    public static final class_9331<class_9304> field_49633 = new class_9331<>("minecraft:enchantments");
    /** CHARGED_PROJECTILES */
    public static final class_9331<Object> field_49282 = new class_9331<>("minecraft:charged_projectiles");
    /** POTION_CONTENTS */
    public static final class_9331<class_1844> field_49651 = new class_9331<>("minecraft:potion_contents");
    /** FOOD */
    public static final class_9331<Object> field_50075 = new class_9331<>("minecraft:food");
    /** CONSUMABLE */
    public static final class_9331<Object> field_53964 = new class_9331<>("minecraft:consumable");
    /** EQUIPPABLE */
    public static final class_9331<Object> field_54274 = new class_9331<>("minecraft:equippable");
}
