package calridor.module.movement;

import calridor.module.Category;

/** Keeps you sprinting while moving forward (the player mixin asks {@link #shouldSprint}). */
public class Sprint extends calridor.module.Module {

    public Sprint() {
        super("Sprint", "Sprints automatically while moving forward", Category.MOVEMENT);
    }

    public boolean shouldSprint(boolean hasForward) {
        return isEnabled() && hasForward;
    }
}
