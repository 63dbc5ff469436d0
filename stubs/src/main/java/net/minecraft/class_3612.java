package net.minecraft;

/** Stand-in of the host (Minecraft's Fluids, intermediary class_3612): the fluid types the stand-in blocks hold. */
public final class class_3612 {
    public static final class_3611 field_15910 = new class_3611("minecraft:water"); // WATER
    public static final class_3611 field_15908 = new class_3611("minecraft:lava");  // LAVA

    private class_3612() {}
}
