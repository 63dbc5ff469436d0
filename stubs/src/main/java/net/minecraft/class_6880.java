package net.minecraft;

/** Stand-in of the host (Minecraft's RegistryEntry, intermediary class_6880): holds a value. */
public interface class_6880<T> {
    /** value */
    T comp_349();

    /** RegistryEntry.Reference: holds its value. */
    class class_6883<T> implements class_6880<T> {
        private final T value;

        public class_6883(T value) { this.value = value; }

        @Override
        public T comp_349() { return value; }

        @Override
        public String toString() { return "Reference{" + value + "}"; }
    }
}
