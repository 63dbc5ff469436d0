package net.minecraft;

/** Stand-in of the host (Minecraft's Gizmos, intermediary class_12180): the boxes and lines the mod asks for are not drawn. */
public final class class_12180 {
    private class_12180() {}

    /** a box */
    public static void method_75541(class_238 box, class_12179 style) {
    }

    /** a line */
    public static void method_75546(class_243 from, class_243 to, int color, float width) {
    }

    /** the scope gizmos are collected in; closing it ends the collection */
    public static class class_12181 implements AutoCloseable {
        @Override
        public void close() {
        }
    }
}
