package calridor.mixin;

import net.minecraft.class_1041;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import calridor.module.visual.WindowNameManager;

/**
 * Reports every window title write to {@link WindowNameManager} so the custom
 * title can be kept after vanilla changes it.
 */
@Mixin(class_1041.class)
public class MixinWindow {
    @Inject(method = "setTitle", at = @At("TAIL"))
    private void afterSetTitle(String title, CallbackInfo ci) {
        WindowNameManager.getInstance().onVanillaTitleWrite(title);
    }
}
