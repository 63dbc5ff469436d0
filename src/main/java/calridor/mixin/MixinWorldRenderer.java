package calridor.mixin;

import net.minecraft.class_12180;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4063;
import net.minecraft.class_4184;
import net.minecraft.class_761;
import net.minecraft.class_9909;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import calridor.CalridorClient;
import calridor.module.ModuleManager;
import calridor.module.visual.Ambiance;
import calridor.render.RenderContext3D;
import calridor.util.CullingEngine;

@Mixin(class_761.class)
public class MixinWorldRenderer {
    @Inject(method = "render",
                    at = @At("TAIL"))
    private void onWorldRenderTail(CallbackInfo ci) {
        if (CalridorClient.getInstance() == null || CalridorClient.getInstance().isDestructed()) return;
        if (CalridorClient.getInstance().getModuleManager() == null) return;
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null || client.field_1687 == null) return;
        
        if (client.field_1773 == null) return;
        
        // Skip the entire 3D pass if no rendering module needs it
        ModuleManager modules = CalridorClient.getInstance().getModuleManager();
        if (!modules.hasEnabled3DRenderer()) return;

        class_4184 camera = client.field_1773.method_19418();

        float tickDelta = client.method_61966().method_60637(false);
        
        // Module 3D rendering runs inside the world renderer's scope, closed afterwards.
        class_761 self = (class_761) (Object) this;
        try (class_12180.class_12181 scope = self.method_75414()) {
            RenderContext3D ctx = new RenderContext3D(camera, tickDelta);
            modules.onRender3D(ctx);
        }
    }

    @Inject(method = "renderClouds",
                    at = @At("HEAD"), cancellable = true)
    private void onRenderClouds(class_9909 frameGraphBuilder, class_4063 mode, class_243 position, long time, float tickDelta, int layer, float partialTicks, CallbackInfo ci) {
        if (CullingEngine.shouldCullClouds()) {
            ci.cancel();
        }
    }

    // Ambiance cloud-speed override: scale the cloud time and the first float argument
    // by the configured speed. A speed of 1.0 leaves them untouched.
    @ModifyVariable(method = "renderClouds", at = @At("HEAD"), argsOnly = true)
    private long ambianceCloudScaleTime(long time) {
        float s = Ambiance.cloudSpeed();
        return s == 1.0f ? time : (long) (time * s);
    }

    @ModifyVariable(method = "renderClouds", at = @At("HEAD"), ordinal = 0, argsOnly = true)
    private float ambianceCloudScaleTick(float tickDelta) {
        float s = Ambiance.cloudSpeed();
        return s == 1.0f ? tickDelta : tickDelta * s;
    }

}
