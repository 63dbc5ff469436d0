package calridor.ui.clickgui;

import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;

/**
 * Keeps drawing a closed screen until its closing animation finishes, with a fixed time cap.
 */
public final class CloseOverlay {

    private static final long MAX_LIFETIME_MS = 4000;

    private static class_437 screen;
    private static GuiAnimator animator;
    private static long deadline;

    private CloseOverlay() {}

    public static void begin(class_437 screen, GuiAnimator animator) {
        CloseOverlay.screen = screen;
        CloseOverlay.animator = animator;
        deadline = System.currentTimeMillis() + MAX_LIFETIME_MS;
    }

    public static boolean active() {
        return screen != null;
    }

    /**
     * Escape counts as consumed only while the overlay is active.
     */
    public static boolean swallowsEscape(int key) {
        return key == GLFW.GLFW_KEY_ESCAPE && active();
    }

    public static void cancel() {
        screen = null;
        animator = null;
    }

    public static void render(class_332 ctx, float delta) {
        if (screen == null || animator == null) return;

        // Stop once the closing animation finishes or the safety deadline passes
        if ((animator.isClosing() && animator.isDone()) || System.currentTimeMillis() > deadline) {
            cancel();
            return;
        }

        class_310 client = class_310.method_1551();
        screen.method_25394(ctx, (int) client.field_1729.method_1603(), (int) client.field_1729.method_1604(), delta);
    }
}
