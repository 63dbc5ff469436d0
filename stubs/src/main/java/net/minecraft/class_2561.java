package net.minecraft;

/** Stand-in of the host (Minecraft's Text, intermediary class_2561): keeps its string, no game logic. */
public interface class_2561 extends class_5348 {
    @Override
    String getString();

    /** literal(String) */
    static class_5250 method_43470(String text) {
        return new class_5250(text);
    }
}
