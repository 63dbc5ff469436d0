/*
 * Minecraft's packet also carries the damage type, direct source and position.
 */
package net.minecraft;

/** Stand-in of the host (Minecraft's EntityDamageS2CPacket, intermediary class_8143): data holder (entity id, cause id). */
public record class_8143(int comp_1267, int comp_1269) implements class_2596<class_2547> {
    /** apply: handed to the play network handler */
    @Override
    public void method_65081(class_2547 listener) {
        if (listener instanceof class_634 handler) handler.method_53010(this);
        else class_2596.super.method_65081(listener);
    }

    @Override
    public String toString() { return "class_8143 entity=" + comp_1267 + " cause=" + comp_1269; }
}
