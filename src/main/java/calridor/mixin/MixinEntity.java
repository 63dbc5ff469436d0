package calridor.mixin;

import net.minecraft.class_1297;
import net.minecraft.class_2246;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_3532;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import calridor.CalridorClient;
import calridor.accessor.EntityAccessor;
import calridor.module.combat.SilentAura;
import calridor.module.movement.FreeLook;
import calridor.module.movement.NoSlow;
import calridor.util.CameraOverriddenEntity;
import calridor.util.CullingEngine;
import calridor.util.NoSlowPacer;

@Mixin(class_1297.class)
public abstract class MixinEntity implements CameraOverriddenEntity, EntityAccessor {

	@Inject(method = "shouldRender(D)Z", at = @At("HEAD"), cancellable = true)
	private void onShouldRender(double squaredDistance, CallbackInfoReturnable<Boolean> cir) {
		class_1297 self = (class_1297)(Object)this;
		if (CullingEngine.shouldCullEntity(self, squaredDistance)) {
			cir.setReturnValue(false);
		}
	}

	@Inject(method = "slowMovement(Lnet/minecraft/block/BlockState;Lnet/minecraft/util/math/Vec3d;)V",
			at = @At("HEAD"), cancellable = true)
	private void onSlowMovement(class_2680 state, class_243 multiplier, CallbackInfo ci) {
		if (CalridorClient.getInstance().isDestructed()) return;
		class_1297 self = (class_1297)(Object)this;
		if (self != class_310.method_1551().field_1724) return;
		if (!state.method_27852(class_2246.field_10343)) return;
		NoSlow ns = NoSlow.getInstance();
		if (ns == null || !ns.isEnabled()) return;
		ns.noteWebSlow();
		float strength = ns.consumeWebBypass();
		if (strength <= 0f) return;
		// Reset fall distance, then re-apply the multiplier scaled by the bypass strength.
		self.field_6017 = 0.0;
		setMovementMultiplier(new class_243(
			NoSlowPacer.scaledMultiplier((float) multiplier.field_1352, strength),
			NoSlowPacer.scaledMultiplier((float) multiplier.field_1351, strength),
			NoSlowPacer.scaledMultiplier((float) multiplier.field_1350, strength)
		));
		ci.cancel();
	}

	@Override
	@Accessor("movementMultiplier")
	public abstract void setMovementMultiplier(class_243 movement);

	@Inject(method = "changeLookDirection(DD)V", at = @At("HEAD"), cancellable = true)
	private void freelook$onChangeLookDirection(double cursorDeltaX, double cursorDeltaY, CallbackInfo ci) {
		class_1297 self = (class_1297)(Object)this;
		class_310 client = class_310.method_1551();
		if (client == null || client.field_1724 == null) return;
		if (self != client.field_1724) return;

		boolean freelooking = false;
		float yawLimit = 90f;
		float pitchLimit = 90f;

		if (FreeLook.isActive()) {
			yawLimit = FreeLook.getYawLimit();
			pitchLimit = FreeLook.getPitchLimit();
			freelooking = true;
		} else if (SilentAura.isFreeLooking()) {
			yawLimit = SilentAura.getFLYawLimit();
			pitchLimit = SilentAura.getFLPitchLimit();
			freelooking = true;
		}

		if (!freelooking) {
			if (freelookHasAnchor) {
				freelookHasAnchor = false;
			}
			return;
		}

		if (!freelookHasAnchor) {
			freelookAnchorYaw = self.method_36454();
			freelookCameraYaw = self.method_36454();
			freelookCameraPitch = self.method_36455();
			freelookHasAnchor = true;
		}

		double yawDelta = cursorDeltaX * 0.15;
		double pitchDelta = cursorDeltaY * 0.15;

		freelookCameraPitch += (float) pitchDelta;
		freelookCameraPitch = class_3532.method_15363(freelookCameraPitch, -90f, 90f);

		if (yawLimit <= 0f || yawLimit >= 360f) {
			freelookCameraYaw += (float) yawDelta;
		} else {
			freelookCameraYaw += (float) yawDelta;
			freelookCameraYaw = class_3532.method_15363(
				freelookCameraYaw,
				freelookAnchorYaw - yawLimit,
				freelookAnchorYaw + yawLimit
			);
		}

		ci.cancel();
	}

	@Unique private float freelookCameraPitch;
	@Unique private float freelookCameraYaw;
	@Unique private float freelookAnchorYaw;
	@Unique private boolean freelookHasAnchor = false;

	@Unique
	@Override
	public float freelook$getCameraPitch() {
		return freelookCameraPitch;
	}

	@Unique
	@Override
	public float freelook$getCameraYaw() {
		return freelookCameraYaw;
	}

	@Unique
	@Override
	public void freelook$setCameraPitch(float pitch) {
		freelookCameraPitch = pitch;
	}

	@Unique
	@Override
	public void freelook$setCameraYaw(float yaw) {
		freelookCameraYaw = yaw;
		freelookAnchorYaw = yaw;
		freelookHasAnchor = true;
	}

	@Unique
	@Override
	public boolean freelook$hasAnchor() {
		return freelookHasAnchor;
	}

	@Unique
	@Override
	public void freelook$resetAnchor() {
		freelookHasAnchor = false;
	}
}
