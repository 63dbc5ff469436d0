package net.minecraft;

/** Stand-in of the host (Minecraft's SimpleOption, intermediary class_7172): holds a value. */
public class class_7172<T> {
    private T value;

    public class_7172(T value) {
        this.value = value;
    }

    /** getValue */
    public T method_41753() { return standin.Hooks.returnValue(this, "getValue", value); }

    /** setValue */
    public void method_41748(T value) { this.value = value; }
}
