package net.minecraft;

/** Stand-in of the host (Minecraft's ButtonWidget, intermediary class_4185): bounds, message and press action; draws nothing. */
public class class_4185 implements class_364, class_4068, class_6379 {
    public final class_2561 message;
    public final int x, y, width, height;
    private final class_4241 onPress;

    protected class_4185(class_2561 message, int x, int y, int width, int height, class_4241 onPress) {
        this.message = message;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.onPress = onPress;
    }

    /** builder(Text, PressAction) */
    public static class_7840 method_46430(class_2561 message, class_4241 onPress) {
        return new class_7840(message, onPress);
    }

    /** onPress */
    public void method_25306() {
        onPress.onPress(this);
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        // Any mouse button presses it here, whatever the widget's state. Minecraft's widget reacts
        // only when active and visible and to a valid button, and it plays a click sound first.
        if (click.comp_4798() < x || click.comp_4798() >= x + width
                || click.comp_4799() < y || click.comp_4799() >= y + height) return false;
        method_25306();
        return true;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {}

    /** PressAction */
    @FunctionalInterface
    public interface class_4241 {
        void onPress(class_4185 button);
    }

    /** Builder */
    public static class class_7840 {
        private final class_2561 message;
        private final class_4241 onPress;
        private int x, y, width = 150, height = 20;

        class_7840(class_2561 message, class_4241 onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        /** dimensions(x, y, width, height) */
        public class_7840 method_46434(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        /** build */
        public class_4185 method_46431() {
            return new class_4185(message, x, y, width, height, onPress);
        }
    }
}
