package net.minecraft;

/** Stand-in of the host (Minecraft's StringVisitable, intermediary class_5348): holds its text, no game logic. */
public interface class_5348 {
    String getString();

    /** plain(String) */
    static class_5348 method_29430(String text) {
        return () -> text;
    }
}
