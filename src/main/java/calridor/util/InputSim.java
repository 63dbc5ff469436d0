package calridor.util;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One-shot simulated presses. Each pending press is OR-ed into the next movement input by
 * MixinKeyboardInput, which takes (and so clears) it.
 */
public final class InputSim {
    private static final AtomicBoolean FORWARD = new AtomicBoolean();
    private static final AtomicBoolean BACK = new AtomicBoolean();
    private static final AtomicBoolean LEFT = new AtomicBoolean();
    private static final AtomicBoolean RIGHT = new AtomicBoolean();
    private static final AtomicBoolean JUMP = new AtomicBoolean();

    private InputSim() {
    }

    /** Queue one jump press. */
    public static void jump() {
        JUMP.set(true);
    }

    public static boolean takeForward() {
        return FORWARD.getAndSet(false);
    }

    public static boolean takeBack() {
        return BACK.getAndSet(false);
    }

    public static boolean takeLeft() {
        return LEFT.getAndSet(false);
    }

    public static boolean takeRight() {
        return RIGHT.getAndSet(false);
    }

    public static boolean takeJump() {
        return JUMP.getAndSet(false);
    }
}
