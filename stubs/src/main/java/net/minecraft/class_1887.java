package net.minecraft;

/** Stand-in of the host (Minecraft's Enchantment, intermediary class_1887): a named value. */
public final class class_1887 {
    public final String id;

    public class_1887(String id) { this.id = id; }

    @Override
    public String toString() { return id; }
}
