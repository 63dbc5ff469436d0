package net.minecraft;

/** Stand-in of the host (Minecraft's ArmorFeatureRenderer, intermediary class_970): draws nothing, no game logic. */
public class class_970<S extends class_10034, M extends class_572<S>> extends class_3887<S, M> {
    public class_970(class_3883<S, M> context) {
        super(context);
    }

    @Override
    public void method_4199(class_4587 matrices, class_11659 queue, int light, S state, float limbAngle, float limbDistance) {
        method_4169(matrices, queue, state.field_53418, class_1304.field_6174, light, state);
        method_4169(matrices, queue, state.field_53419, class_1304.field_6172, light, state);
        method_4169(matrices, queue, state.field_53420, class_1304.field_6166, light, state);
        method_4169(matrices, queue, state.field_55309, class_1304.field_6169, light, state);
    }

    /** renderArmor */
    public void method_4169(class_4587 matrices, class_11659 queue, class_1799 stack, class_1304 slot, int light, S state) {
        if (standin.Hooks.head(this, "renderArmor", matrices, queue, stack, slot, light, state)) return;
        standin.Hooks.tail(this, "renderArmor", matrices, queue, stack, slot, light, state);
    }
}
