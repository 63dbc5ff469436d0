package net.minecraft;

/** Stand-in of the host (Minecraft's Sound, intermediary class_1111): data holder. */
public class class_1111 {
    private final class_2960 id;
    private final boolean stream;

    public class_1111(class_2960 id, class_7373 volume, class_7373 pitch, int weight, class_1112 registrationType,
                      boolean stream, boolean preload, int attenuation) {
        // Only the id and the stream flag are kept, unlike Minecraft's Sound, which keeps every
        // argument.
        this.id = id;
        this.stream = stream;
    }

    @Override
    public String toString() { return id + (stream ? " (stream)" : ""); }

    /** Sound.RegistrationType. */
    public enum class_1112 {
        field_5474
    }
}
