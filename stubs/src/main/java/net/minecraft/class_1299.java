package net.minecraft;

/** Stand-in of the host (Minecraft's EntityType, intermediary class_1299): a named constant. */
public final class class_1299<T extends class_1297> {
    /** PLAYER */
    public static final class_1299<class_1657> field_6097 = new class_1299<>("player");

    private final String id;

    private class_1299(String id) { this.id = id; }

    @Override
    public String toString() { return id; }
}
