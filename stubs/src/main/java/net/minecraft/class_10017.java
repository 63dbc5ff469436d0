package net.minecraft;

/** Stand-in of the host (Minecraft's EntityRenderState, intermediary class_10017): data holder, no game logic. */
public class class_10017 {
    /** entityType */
    @SuppressWarnings("rawtypes")
    public class_1299 field_58171;
    /** displayName */
    public class_2561 field_53337;
    /** outlineColor */
    public int field_61821;
}
