package calridor.mixin;

import net.minecraft.class_1041;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_757;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import calridor.CalridorClient;
import calridor.module.movement.FreeCam;
import calridor.module.visual.RenderFeatures;
import calridor.module.visual.Stretch;

@Mixin(class_757.class)
public class MixinGameRenderer {

	@Inject(method = "getBasicProjectionMatrix", at = @At("RETURN"))
	private void stretch$applyStretch(float fov, CallbackInfoReturnable<Matrix4f> cir) {
		class_310 mc = class_310.method_1551();
		if (mc == null || mc.field_1687 == null) return;
		class_1041 w = mc.method_22683();
		if (w == null) return;
		int screenW = w.method_4489();
		int screenH = w.method_4506();
		if (screenW <= 0 || screenH <= 0) return;
		float aspect = (float) screenW / (float) screenH;
		float scale = Stretch.factor(aspect);
		if (scale == 1.0f) return;
		Matrix4f mat = cir.getReturnValue();
		if (mat == null) return;
		mat.m00(mat.m00() * scale);
	}

	// Hide the hand while FreeCam is on and its visuality setting is off
	@Inject(method = "renderHand", at = @At("HEAD"), cancellable = true)
	private void freecam$renderHand(float tickProgress, boolean unusedFlag, Matrix4f matrix, CallbackInfo ci) {
		if (CalridorClient.getInstance() == null || CalridorClient.getInstance().isDestructed()) return;
		if (CalridorClient.getInstance().getModuleManager() == null) return;
		FreeCam fc = (FreeCam) CalridorClient.getInstance().getModuleManager().getModule("FreeCam");
		if (fc == null || !fc.isEnabled()) return;
		if (fc.getSetting("visuality") != null && !fc.getSetting("visuality").asBoolean()) {
			ci.cancel();
		}
	}

	// RenderFeatures: skip the hurt camera tilt when its Hurt Cam toggle is off
	@Inject(method = "tiltViewWhenHurt", at = @At("HEAD"), cancellable = true)
	private void renderFeatures$hurtCam(class_4587 matrices, float tickProgress, CallbackInfo ci) {
		if (CalridorClient.getInstance() == null || CalridorClient.getInstance().isDestructed()) return;
		if (CalridorClient.getInstance().getModuleManager() == null) return;
		RenderFeatures rf = (RenderFeatures) CalridorClient.getInstance().getModuleManager().getModule("RenderFeatures");
		if (rf != null && rf.hideHurtCam()) ci.cancel();
	}

	// Widen the FOV by the fpvfov setting scaled by FreeCam's speed ratio
	@Inject(method = "getFov", at = @At("RETURN"), cancellable = true)
	private void freecam$fpvSpeedFov(class_4184 camera, float tickProgress, boolean changingFov, CallbackInfoReturnable<Float> cir) {
		if (CalridorClient.getInstance() == null || CalridorClient.getInstance().isDestructed()) return;
		if (CalridorClient.getInstance().getModuleManager() == null) return;
		FreeCam fc = (FreeCam) CalridorClient.getInstance().getModuleManager().getModule("FreeCam");
		if (fc == null || !fc.isEnabled()) return;
		float manualFov = fc.getSetting("fpvfov").asFloat();
		float targetFov = manualFov * fc.getFpvSpeedRatio();
		if (targetFov != 0) {
			cir.setReturnValue(cir.getReturnValue() + targetFov);
		}
	}
}
