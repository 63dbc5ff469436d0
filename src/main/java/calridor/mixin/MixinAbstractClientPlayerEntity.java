package calridor.mixin;

import net.minecraft.class_742;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import calridor.CalridorClient;
import calridor.module.visual.RenderFeatures;

/*
 * Stop the FOV zoom from changing when the local player enters a dynamic-FOV state
 * such as sprinting, flying, or bow charging.
 */
@Mixin(class_742.class)
public class MixinAbstractClientPlayerEntity {

    @Inject(method = "getFovMultiplier", at = @At("HEAD"), cancellable = true)
    private void onGetFovMultiplier(CallbackInfoReturnable<Float> cir) {
        if (CalridorClient.getInstance().isDestructed()) return;
        if (CalridorClient.getInstance().getModuleManager() == null) return;
        RenderFeatures rf = (RenderFeatures) CalridorClient.getInstance().getModuleManager().getModule("RenderFeatures");
        if (rf != null && rf.shouldCancelDynamicFov()) {
            cir.setReturnValue(1.0F);
        }
    }
}
