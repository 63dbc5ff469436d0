package net.minecraft;

/** Stand-in of the host (Minecraft's LivingEntityRenderer, intermediary class_922): copies entity data into the state, draws nothing. */
public abstract class class_922<T extends class_1309, S extends class_10042, M> extends class_897<T, S> implements class_3883<S, M> {
    protected M field_4737;
    /** features */
    protected final java.util.List<class_3887<S, M>> field_4738 = new java.util.ArrayList<>();

    public class_922(M model) {
        this.field_4737 = model;
    }

    /** addFeature */
    protected final boolean method_4046(class_3887<S, M> feature) {
        return field_4738.add(feature);
    }

    @Override
    public M method_4038() {
        return field_4737;
    }

    /** updateRenderState */
    @Override
    public void method_62355(T entity, S state, float tickDelta) {
        if (standin.Hooks.head(this, "updateRenderState", entity, state, tickDelta)) return;
        super.method_62355(entity, state, tickDelta);
        state.field_53446 = entity.method_5705(tickDelta);
        state.field_53447 = 0f;
        state.field_53448 = entity.method_5695(tickDelta);
        if (state instanceof class_10034 biped) {
            biped.field_55309 = entity.method_6118(class_1304.field_6169);
            biped.field_53418 = entity.method_6118(class_1304.field_6174);
            biped.field_53419 = entity.method_6118(class_1304.field_6172);
            biped.field_53420 = entity.method_6118(class_1304.field_6166);
        }
        standin.Hooks.tail(this, "updateRenderState", entity, state, tickDelta);
    }

    /** render */
    public void method_4054(S state, class_4587 matrices, class_11659 queue, class_12075 camera) {
        if (standin.Hooks.head(this, "render", state, matrices, queue, camera)) return;
        // Neither the model nor the features in field_4738 are drawn, unlike Minecraft.
        standin.Hooks.tail(this, "render", state, matrices, queue, camera);
    }
}
