package calridor.mixin;

import net.minecraft.class_11683;
import net.minecraft.class_11954;
import net.minecraft.class_2586;
import net.minecraft.class_824;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import calridor.util.CullingEngine;

/*
 * Skip the render state for a block entity the culling engine rejects,
 * unless a crumbling overlay is being drawn on it.
 */
@Mixin(class_824.class)
public class MixinBlockEntityRenderManager {

    @Inject(method = "getRenderState", at = @At("HEAD"), cancellable = true)
    private void onGetRenderState(class_2586 blockEntity, float tickDelta, class_11683.class_11792 crumblingOverlayCommand,
                                  CallbackInfoReturnable<class_11954> cir) {
        if (crumblingOverlayCommand != null) {
            return;
        }
        if (CullingEngine.shouldCullBlockEntity(blockEntity)) {
            cir.setReturnValue(null);
        }
    }
}
