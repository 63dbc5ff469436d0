package net.minecraft;

/** Stand-in of the host (Minecraft's ItemTags, intermediary class_3489): the item tags the mod names. */
public final class class_3489 {
    public static final class_6862<class_1792> field_42611 = new class_6862<>("minecraft:swords"); // SWORDS

    private class_3489() {}
}
