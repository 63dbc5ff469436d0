package net.minecraft;

/** Stand-in of the host (Minecraft's KeyBinding, intermediary class_304): whether the key is held. */
public class class_304 {
    public final String translationKey;
    /**
     * The real KeyBinding also counts presses, which it reports through wasPressed.
     */
    public boolean pressed;

    public class_304(String translationKey) {
        this.translationKey = translationKey;
    }

    /** isPressed */
    public boolean method_1434() { return pressed; }

    /** setPressed */
    public void method_23481(boolean pressed) { this.pressed = pressed; }
}
