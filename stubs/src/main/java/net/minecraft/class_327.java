package net.minecraft;

/** Stand-in of the host (Minecraft's TextRenderer, intermediary class_327): fixed 6 px per character, 9 px lines, draws nothing. */
public class class_327 {
    /** fontHeight */
    public final int field_2000 = 9;

    /** getWidth(String) */
    public int method_1727(String text) {
        // Width is six per character, while the game sums each glyph's advance from the font.
        return text == null ? 0 : 6 * text.length();
    }

    /** getWidth(OrderedText) */
    public int method_30880(class_5481 text) {
        return text == null ? 0 : method_1727(text.getString());
    }

    /** prepare(text, x, y, color, shadow, ...): lays out no glyphs. */
    public class_11465 method_71795(class_5481 text, float x, float y, int color, boolean shadow,
                                    boolean trackEmpty, int backgroundColor) {
        // No glyphs ever reach a collector.
        return collector -> {};
    }

    /** Receives the laid-out glyphs and rectangles of a text. */
    public interface class_11464 {
        void method_71797(class_11767.class_12238 glyph);

        void method_71798(class_11767 rectangle);

        void method_75775(class_12237 rect);
    }

    /** A laid-out text that hands its pieces to a collector. */
    public interface class_11465 {
        void method_71801(class_11464 collector);
    }
}
