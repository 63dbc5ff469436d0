package calridor.module.movement;

import calridor.module.Category;

/** When two opposite movement keys are held, the one pressed last wins. */
public class SnapTap extends calridor.module.Module {

    private boolean prevForward, prevBack, prevLeft, prevRight;
    private boolean forwardLast, leftLast;

    public SnapTap() {
        super("SnapTap", "The last pressed of two opposite keys wins", Category.MOVEMENT);
    }

    public static class InputState {
        public boolean forward, back, left, right;

        public InputState(boolean forward, boolean back, boolean left, boolean right) {
            this.forward = forward;
            this.back = back;
            this.left = left;
            this.right = right;
        }
    }

    public void processInput(InputState s) {
        if (s.forward && !prevForward) forwardLast = true;
        if (s.back && !prevBack) forwardLast = false;
        if (s.left && !prevLeft) leftLast = true;
        if (s.right && !prevRight) leftLast = false;
        prevForward = s.forward;
        prevBack = s.back;
        prevLeft = s.left;
        prevRight = s.right;
        if (s.forward && s.back) {
            s.forward = forwardLast;
            s.back = !forwardLast;
        }
        if (s.left && s.right) {
            s.left = leftLast;
            s.right = !leftLast;
        }
    }
}
