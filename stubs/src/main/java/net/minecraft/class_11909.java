package net.minecraft;

/** Stand-in of the host (Minecraft's Click, intermediary class_11909): the cursor position and the mouse button. */
public final class class_11909 {
    private final double x, y;
    private final int button;

    public class_11909(double x, double y, int button) {
        this.x = x;
        this.y = y;
        this.button = button;
    }

    /** x */
    public double comp_4798() { return x; }

    /** y */
    public double comp_4799() { return y; }

    /** button */
    public int method_74245() { return button; }

    @Override
    public String toString() { return "Click[" + x + ", " + y + " button=" + button + "]"; }
}
