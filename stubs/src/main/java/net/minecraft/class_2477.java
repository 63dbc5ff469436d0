package net.minecraft;

/** Stand-in of the host (Minecraft's Language, intermediary class_2477): left-to-right text only. */
public class class_2477 {
    private static final class_2477 INSTANCE = new class_2477();

    /** getInstance */
    public static class_2477 method_10517() { return INSTANCE; }

    /** reorder(StringVisitable): the text as it is */
    public class_5481 method_30934(class_5348 text) { return text::getString; }
}
