package net.minecraft;

/** Stand-in of the host (Minecraft's FeatureRenderer, intermediary class_3887): subclassed by the mod, no game logic. */
public abstract class class_3887<S extends class_10017, M> {
    private final class_3883<S, M> field_17155;

    public class_3887(class_3883<S, M> context) {
        this.field_17155 = context;
    }

    /** getContextModel */
    public M method_17165() {
        return field_17155.method_4038();
    }

    /** render */
    public abstract void method_4199(class_4587 matrices, class_11659 queue, int light, S state, float limbAngle, float limbDistance);
}
