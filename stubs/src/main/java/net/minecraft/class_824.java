package net.minecraft;

/** Stand-in of the host (Minecraft's BlockEntityRenderManager, intermediary class_824): an empty state per block entity. */
public class class_824 {
    /** getRenderState */
    public class_11954 method_74348(class_2586 blockEntity, float tickProgress, class_11683.class_11792 crumblingOverlay) {
        var cir = standin.Hooks.<class_11954>headReturnable(this, "getRenderState", blockEntity, tickProgress, crumblingOverlay);
        if (cir.isCancelled()) return cir.getReturnValue();
        // Never filled in; Minecraft's renderer fills it from the block entity.
        return standin.Hooks.returnValue(this, "getRenderState", new class_11954(), blockEntity, tickProgress, crumblingOverlay);
    }
}
