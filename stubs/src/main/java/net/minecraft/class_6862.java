package net.minecraft;

/** Stand-in of the host (Minecraft's TagKey, intermediary class_6862): a named tag, compared by id. */
public record class_6862<T>(String id) {
    /**
     * Minecraft prints this as TagKey[registry / id].
     */
    @Override
    public String toString() { return "#" + id; }
}
