package net.minecraft;

/** Stand-in of the host (Minecraft's StatusEffect, intermediary class_1291): data holder. */
public class class_1291 {
    public final String id;
    public final boolean instant, beneficial;

    public class_1291(String id, boolean instant, boolean beneficial) {
        this.id = id;
        this.instant = instant;
        this.beneficial = beneficial;
    }

    /** getName */
    public class_2561 method_5560() { return class_2561.method_43470(id); }
    /** isInstant */
    public boolean method_5561() { return instant; }
    /** isBeneficial */
    public boolean method_5573() { return beneficial; }

    @Override
    public String toString() { return id; }
}
