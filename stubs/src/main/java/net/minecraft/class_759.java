package net.minecraft;

/** Stand-in of the host (Minecraft's HeldItemRenderer, intermediary class_759): draws nothing, no game logic. */
public class class_759 {
    /** mainHand */
    public class_1799 field_4047 = class_1799.field_8037;

    /** renderItem: the main hand's first person item. */
    public void method_22976(float tickDelta, class_4587 matrices, class_11659 queue, class_746 player, int light) {
        if (standin.Hooks.head(this, "renderItem", tickDelta, matrices, queue, player, light)) return;
        // Pitch, swing and equip progress are passed as 0 and the off hand is never drawn;
        // Minecraft passes real values for both hands.
        method_3228(player, tickDelta, 0f, class_1268.field_5808, 0f, field_4047, 0f, matrices, queue, light);
        standin.Hooks.tail(this, "renderItem", tickDelta, matrices, queue, player, light);
    }

    /** renderFirstPersonItem */
    public void method_3228(class_742 player, float tickDelta, float pitch, class_1268 hand, float swingProgress,
                            class_1799 item, float equipProgress, class_4587 matrices, class_11659 queue, int light) {
        Object[] args = {player, tickDelta, pitch, hand, swingProgress, item, equipProgress, matrices, queue, light};
        if (standin.Hooks.head(this, "renderFirstPersonItem", args)) return;
        standin.Hooks.tail(this, "renderFirstPersonItem", args);
    }

    /** renderArm */
    public void method_3216(class_4587 matrices, class_11659 queue, int light, class_1306 arm) {
        if (standin.Hooks.head(this, "renderArm", matrices, queue, light, arm)) return;
        standin.Hooks.tail(this, "renderArm", matrices, queue, light, arm);
    }
}
