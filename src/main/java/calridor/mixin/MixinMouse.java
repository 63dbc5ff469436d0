package calridor.mixin;

import net.minecraft.class_312;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import calridor.CalridorClient;
import calridor.accessor.MouseAccessor;
import calridor.module.movement.FreeCam;

@Mixin(class_312.class)
public abstract class MixinMouse implements MouseAccessor {

    @Override
    @Accessor
    public abstract double getCursorDeltaX();

    @Override
    @Accessor
    public abstract double getCursorDeltaY();

    @Inject(method = "tick", at = @At("HEAD"))
    private void freecam$captureLook(CallbackInfo ci) {
        FreeCam fc = freeCam();
        if (fc != null && fc.isEnabled()) fc.capturePlayerLook();
    }

    @Inject(method = "tick", at = @At("TAIL"))
    private void freecam$routeLook(CallbackInfo ci) {
        FreeCam fc = freeCam();
        if (fc != null && fc.isEnabled()) fc.routePlayerLook();
    }

    private static FreeCam freeCam() {
        if (CalridorClient.getInstance() == null || CalridorClient.getInstance().isDestructed()) return null;
        if (CalridorClient.getInstance().getModuleManager() == null) return null;
        return (FreeCam) CalridorClient.getInstance().getModuleManager().getModule("FreeCam");
    }

    @Inject(method = "onMouseScroll", at = @At("HEAD"), cancellable = true)
    private void onScroll(long window, double horizontal, double vertical, CallbackInfo ci) {
        if (CalridorClient.getInstance() == null || CalridorClient.getInstance().isDestructed()) return;
        if (CalridorClient.getInstance().getModuleManager() == null) return;
        if (CalridorClient.getInstance().getModuleManager().onMouseScroll(vertical, horizontal)) {
            ci.cancel(); // scroll consumed by a module
        }
    }
}
