package net.minecraft;

import calridor.accessor.MouseAccessor;

/**
 * Stand-in of the host (Minecraft's Mouse, intermediary class_312): the cursor position and the
 * cursor movement since the last tick, which turns the player when no screen is open.
 */
public class class_312 implements MouseAccessor {
    private final class_310 client;
    public double x, y;
    public double cursorDeltaX, cursorDeltaY;

    public class_312(class_310 client) {
        this.client = client;
    }

    /** getX */
    public double method_1603() { return x; }

    /** getY */
    public double method_1604() { return y; }

    @Override
    public double getCursorDeltaX() { return cursorDeltaX; }

    @Override
    public double getCursorDeltaY() { return cursorDeltaY; }

    /** tick (intermediary name not certain): applies the cursor movement to the player's look. */
    public void method_1606() {
        if (standin.Hooks.head(this, "tick")) return;
        if (client.field_1755 == null && client.field_1724 != null && (cursorDeltaX != 0 || cursorDeltaY != 0)) {
            // Deltas turn the player unscaled, while the game first scales them by mouse
            // sensitivity.
            client.field_1724.method_5872(cursorDeltaX, cursorDeltaY);
        }
        cursorDeltaX = 0;
        cursorDeltaY = 0;
        standin.Hooks.tail(this, "tick");
    }

    /** onMouseScroll: goes to the open screen. */
    public void method_1598(long window, double horizontal, double vertical) {
        if (standin.Hooks.head(this, "onMouseScroll", window, horizontal, vertical)) return;
        // With no screen open the scroll is dropped, while the game selects a hotbar slot.
        if (client.field_1755 != null) client.field_1755.method_25401(x, y, horizontal, vertical);
        standin.Hooks.tail(this, "onMouseScroll", window, horizontal, vertical);
    }
}
