package net.minecraft;

/** Stand-in of the host (Minecraft's PlayerEntityRenderer, intermediary class_1007): the player renderer, draws nothing. */
public class class_1007 extends class_922<class_1309, class_10055, class_591> {
    /**
     * Takes only slim, while Minecraft's constructor also takes the renderer factory context.
     */
    public class_1007(boolean slim) {
        super(new class_591(slim));
        standin.Hooks.tail(this, "<init>", slim);
    }

    /** createRenderState */
    @Override
    public class_10055 method_55269() {
        return new class_10055();
    }
}
