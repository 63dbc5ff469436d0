package calridor.module.movement;

import calridor.module.Category;

/** While on, the living-entity mixin clears the local player's jump cooldown each tick. */
public class JumpFix extends calridor.module.Module {

    public JumpFix() {
        super("JumpFix", "Removes the delay between jumps", Category.MOVEMENT);
    }
}
