package net.minecraft;

/** Stand-in of the host (Minecraft's EntityAttribute, intermediary class_1320): a name and a default value. */
public class class_1320 {
    public final String id;
    public final double defaultValue;

    public class_1320(String id, double defaultValue) {
        this.id = id;
        this.defaultValue = defaultValue;
    }

    @Override
    public String toString() { return id; }
}
