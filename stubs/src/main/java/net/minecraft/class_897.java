package net.minecraft;

/** Stand-in of the host (Minecraft's EntityRenderer, intermediary class_897): fills render states, draws nothing. */
public abstract class class_897<T extends class_1297, S extends class_10017> {
    /** createRenderState */
    public abstract S method_55269();

    /** getAndUpdateRenderState */
    public final S method_62425(T entity, float tickDelta) {
        S state = method_55269();
        method_62355(entity, state, tickDelta);
        return state;
    }

    /** hasLabel(entity, squaredDistanceToCamera): players have one */
    public boolean method_3921(T entity, double squaredDistanceToCamera) {
        return standin.Hooks.returnValue(this, "hasLabel", entity instanceof class_1657, entity, squaredDistanceToCamera);
    }

    /** updateRenderState */
    public void method_62355(T entity, S state, float tickDelta) {
        // Sets only the entity type, null for non-players; Minecraft also fills position, age and
        // more.
        state.field_58171 = entity instanceof class_1657 ? class_1299.field_6097 : null;
    }
}
