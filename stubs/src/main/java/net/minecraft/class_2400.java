package net.minecraft;

/** Stand-in of the host (Minecraft's SimpleParticleType, intermediary class_2400): a named particle type without parameters. */
public class class_2400 implements class_2394 {
    public final String id;

    public class_2400(String id) {
        this.id = id;
    }

    @Override
    public String toString() { return id; }
}
