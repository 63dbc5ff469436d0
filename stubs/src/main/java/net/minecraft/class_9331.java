package net.minecraft;

/** Stand-in of the host (Minecraft's ComponentType, intermediary class_9331): the key of an item stack component. */
public final class class_9331<T> {
    public final String id;

    public class_9331(String id) {
        this.id = id;
    }

    @Override
    public String toString() { return id; }
}
