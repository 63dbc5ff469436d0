package net.minecraft;

/** Stand-in of the host (Minecraft's Keyboard, intermediary class_309): hands key events to the hooks and the open screen. */
public class class_309 {
    /** client */
    private final class_310 field_1678;

    public class_309(class_310 client) {
        this.field_1678 = client;
    }

    /** onKey(window, action, key): a press goes to the open screen. */
    public void method_1466(long window, int action, class_11908 input) {
        if (standin.Hooks.head(this, "onKey", window, action, input)) return;
        // Only key presses reach the screen; the real Keyboard also passes releases and repeats to
        // it.
        if (action == 1 && field_1678.field_1755 != null) field_1678.field_1755.method_25404(input);
        standin.Hooks.tail(this, "onKey", window, action, input);
    }
}
