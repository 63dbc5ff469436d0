package net.minecraft;

/** Stand-in of the host (Minecraft's Fluid, intermediary class_3611): a named fluid type. */
public class class_3611 {
    public final String id;

    public class_3611(String id) {
        this.id = id;
    }

    @Override
    public String toString() { return id; }
}
