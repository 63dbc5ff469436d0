package calridor.mixin;

import net.minecraft.class_12077;
import net.minecraft.class_1937;
import net.minecraft.class_1959;
import net.minecraft.class_2338;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2902;
import net.minecraft.class_4066;
import net.minecraft.class_4184;
import net.minecraft.class_4597;
import net.minecraft.class_5819;
import net.minecraft.class_638;
import net.minecraft.class_9976;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import calridor.module.visual.Ambiance;
import calridor.util.CullingEngine;

@Mixin(class_9976.class)
public class MixinWeatherRendering {

    @Inject(method = "renderPrecipitation",
                    at = @At("HEAD"), cancellable = true)
    private void onRenderPrecipitation(class_4597 provider, class_243 cameraPos, class_12077 state, CallbackInfo ci) {
        if (CullingEngine.shouldCullWeather()) {
            ci.cancel();
        }
    }

    @Inject(method = "addParticlesAndSound",
                    at = @At("HEAD"), cancellable = true)
    private void onAddParticlesAndSound(class_638 world, class_4184 camera, int tickDelta, class_4066 particlesMode, int renderDistance, CallbackInfo ci) {
        if (CullingEngine.shouldCullWeather()) {
            ci.cancel();
        }
    }

    // Replace the precipitation reading when Ambiance forces one.
    @Inject(method = "getPrecipitationAt", at = @At("RETURN"), cancellable = true)
    private void onGetPrecipitationAt(class_1937 world, class_2338 pos, CallbackInfoReturnable<class_1959.class_1963> cir) {
        class_1959.class_1963 precip = Ambiance.forcedPrecip();
        if (precip != null) cir.setReturnValue(precip);
    }

    // When Ambiance forces snow, spawn snow particles on the ground around the camera.
    @Inject(method = "addParticlesAndSound", at = @At("TAIL"))
    private void onAddSnowParticles(class_638 world, class_4184 camera, int tickDelta,
                                    class_4066 particlesMode, int renderDistance, CallbackInfo ci) {
        if (Ambiance.forcedPrecip() != class_1959.class_1963.field_9383) return;
        float gradient = world.method_8430(1.0f);
        if (gradient <= 0.0f) return;

        if (particlesMode == class_4066.field_18199) return;
        class_5819 random = class_5819.method_43049((long)tickDelta * 312987231L);
        class_2338 pos = class_2338.method_49638(camera.method_71156());
        int m = renderDistance * 2 + 1;
        int n = (int)(0.225f * (float)m * (float)m * gradient * gradient);
        if (particlesMode == class_4066.field_18198) n /= 2;
        for (int o = 0; o < n; ++o) {
            int p, q;
            p = random.method_43048(m) - renderDistance;
            q = random.method_43048(m) - renderDistance;
            class_2338 top = world.method_8598(class_2902.class_2903.field_13197, pos.method_10069(p, 0, q));
            if (top.method_10264() <= world.method_31607() || top.method_10264() > pos.method_10264() + 10 || top.method_10264() < pos.method_10264() - 10) continue;
            world.method_8406(class_2398.field_28013, (double)top.method_10263() + random.method_43058(), (double)top.method_10264(), (double)top.method_10260() + random.method_43058(), 0.0, 0.0, 0.0);
        }
    }
}
