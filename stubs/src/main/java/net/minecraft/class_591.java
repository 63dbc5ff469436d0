package net.minecraft;

/** Stand-in of the host (Minecraft's PlayerEntityModel, intermediary class_591): data holder, no game logic. */
public class class_591 extends class_572<class_10055> implements calridor.mixin.cosmetics.PlayerModelAccessor {
    private final boolean thinArms;

    public class_591(boolean thinArms) {
        this.thinArms = thinArms;
    }

    @Override
    public boolean calridor$isSlim() {
        return thinArms;
    }
}
