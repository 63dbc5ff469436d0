package calridor.mixin;

import net.minecraft.class_11659;
import net.minecraft.class_1268;
import net.minecraft.class_1306;
import net.minecraft.class_1799;
import net.minecraft.class_4587;
import net.minecraft.class_742;
import net.minecraft.class_746;
import net.minecraft.class_759;

import org.joml.Quaternionf;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import calridor.CalridorClient;
import calridor.game.GameItems;
import calridor.module.visual.InspectAnim;
import calridor.module.visual.ViewModel;
import calridor.util.FastMath;

@Mixin(class_759.class)
public class MixinHeldItemRenderer {

	@Shadow private class_1799 field_4047;

	private boolean vmPushed;
	private boolean handPushed;
	private boolean inspectPushed;
	private boolean gapPushed;
	private class_4587 gapMatrices;
	// Module lookups are resolved lazily on first use.
	private ViewModel cachedVm;
	private InspectAnim cachedInspect;

	private ViewModel viewModel() {
		if (cachedVm == null) cachedVm = (ViewModel) CalridorClient.getInstance().getModuleManager().getModule("ViewModel");
		return cachedVm;
	}

	private InspectAnim inspectAnim() {
		if (cachedInspect == null) cachedInspect = (InspectAnim) CalridorClient.getInstance().getModuleManager().getModule("InspectAnim");
		return cachedInspect;
	}

	private final Quaternionf rotX = new Quaternionf();
	private final Quaternionf rotY = new Quaternionf();
	private final Quaternionf rotZ = new Quaternionf();

	@Redirect(method = "renderItem(FLnet/minecraft/client/util/math/MatrixStack;Lnet/minecraft/client/render/command/OrderedRenderCommandQueue;Lnet/minecraft/client/network/ClientPlayerEntity;I)V",
			at = @At(value = "FIELD", target = "Lnet/minecraft/client/render/item/HeldItemRenderer;mainHand:Lnet/minecraft/item/ItemStack;"))
	private class_1799 heldProp(class_759 renderer) {
		class_1799 prop = GameItems.handOverride();
		return prop != null ? prop : field_4047;
	}

	@Inject(method = "renderItem(FLnet/minecraft/client/util/math/MatrixStack;Lnet/minecraft/client/render/command/OrderedRenderCommandQueue;Lnet/minecraft/client/network/ClientPlayerEntity;I)V",
			at = @At("HEAD"))
	private void onRenderItem(float tickDelta, class_4587 matrices, class_11659 cmdQueue, class_746 player, int light, CallbackInfo ci) {
		if (CalridorClient.getInstance().isDestructed()) return;
		if (CalridorClient.getInstance().getModuleManager() == null) return;

		vmPushed = false;
		handPushed = false;
		inspectPushed = false;

		ViewModel vm = viewModel();
		boolean canCustomHand = vm != null && vm.isEnabled() && vm.useCustomHandBoth(player);

		if (vm != null && vm.isEnabled()) {
			matrices.method_22903();
			vmPushed = true;

			float px = vm.getPosX(canCustomHand);
			float py = vm.getPosY(canCustomHand);
			float pz = vm.getPosZ(canCustomHand);
			if (vm.isNegateItemX(canCustomHand) && player != null) {
				class_1268 active = player.method_6058();
				if (active != null && active != class_1268.field_5808) px = -px;
			}

			matrices.method_46416(px, py, pz);
			
			float currentScale = vm.getScale(canCustomHand);
			matrices.method_22905(currentScale, currentScale, currentScale);

			matrices.method_22907(rotX.rotationX((float) FastMath.toRadians(vm.getRotX(canCustomHand))));
			matrices.method_22907(rotY.rotationY((float) FastMath.toRadians(vm.getRotY(canCustomHand))));
			matrices.method_22907(rotZ.rotationZ((float) FastMath.toRadians(vm.getRotZ(canCustomHand))));
		}

		InspectAnim ianim = inspectAnim();
		if (ianim != null && ianim.tickAnimation()) {
			matrices.method_22903();
			inspectPushed = true;
			ianim.applyTransform(matrices);
		}
	}

	@Inject(method = "renderItem(FLnet/minecraft/client/util/math/MatrixStack;Lnet/minecraft/client/render/command/OrderedRenderCommandQueue;Lnet/minecraft/client/network/ClientPlayerEntity;I)V",
			at = @At("TAIL"))
	private void onRenderItemTail(float tickDelta, class_4587 matrices, class_11659 cmdQueue, class_746 player, int light, CallbackInfo ci) {
		if (inspectPushed) {
			matrices.method_22909();
			inspectPushed = false;
		}
		if (vmPushed) {
			matrices.method_22909();
			vmPushed = false;
		}
	}

	@Inject(method = "renderFirstPersonItem(Lnet/minecraft/client/network/AbstractClientPlayerEntity;FFLnet/minecraft/util/Hand;FLnet/minecraft/item/ItemStack;FLnet/minecraft/client/util/math/MatrixStack;Lnet/minecraft/client/render/command/OrderedRenderCommandQueue;I)V",
			at = @At("HEAD"))
	private void onFirstPersonItemHead(class_742 player, float tickDelta, float equipProgress, class_1268 hand, float swingProgress, class_1799 stack, float equipProgressOffset, class_4587 matrices, class_11659 cmdQueue, int light, CallbackInfo ci) {
		gapPushed = false;
		if (player == null || player.method_31550()) return;
		if (CalridorClient.getInstance().isDestructed()) return;
		if (CalridorClient.getInstance().getModuleManager() == null) return;

		ViewModel vm = viewModel();
		if (vm == null || !vm.isEnabled()) return;

		// Hand gap: shift the item model sideways, mirrored for the off hand.
		boolean customHand = vm.useCustomHand(stack.method_7960());
		float gap = vm.getHandGap(customHand);
		if (gap == 0f) return;

		matrices.method_22903();
		gapPushed = true;
		gapMatrices = matrices;
		matrices.method_46416(hand == class_1268.field_5808 ? gap : -gap, 0.0f, 0.0f);
	}

	@Inject(method = "renderFirstPersonItem(Lnet/minecraft/client/network/AbstractClientPlayerEntity;FFLnet/minecraft/util/Hand;FLnet/minecraft/item/ItemStack;FLnet/minecraft/client/util/math/MatrixStack;Lnet/minecraft/client/render/command/OrderedRenderCommandQueue;I)V",
			at = @At("TAIL"))
	private void onFirstPersonItemTail(CallbackInfo ci) {
		if (!gapPushed) return;
		gapMatrices.method_22909();
		gapPushed = false;
	}

	@Inject(method = "renderArm(Lnet/minecraft/client/util/math/MatrixStack;Lnet/minecraft/client/render/command/OrderedRenderCommandQueue;ILnet/minecraft/util/Arm;)V",
			at = @At("HEAD"))
	private void onRenderArmHead(class_4587 matrices, class_11659 cmdQueue, int light, class_1306 arm, CallbackInfo ci) {
		if (CalridorClient.getInstance().isDestructed()) return;
		if (CalridorClient.getInstance().getModuleManager() == null) return;

		ViewModel vm = viewModel();
		if (vm == null || !vm.isEnabled()) return;

		boolean canCustomHand = vm.isCustomHandEnabled();
		if (!vm.isHandEnabled(canCustomHand)) return;

		matrices.method_22903();
		handPushed = true;

		matrices.method_46416(vm.getHandX(canCustomHand), vm.getHandY(canCustomHand), vm.getHandZ(canCustomHand));
		float currentHandSize = vm.getHandSize(canCustomHand);
		matrices.method_22905(currentHandSize, currentHandSize, currentHandSize);
	}

	@Inject(method = "renderArm(Lnet/minecraft/client/util/math/MatrixStack;Lnet/minecraft/client/render/command/OrderedRenderCommandQueue;ILnet/minecraft/util/Arm;)V",
			at = @At("TAIL"))
	private void onRenderArmTail(class_4587 matrices, class_11659 cmdQueue, int light, class_1306 arm, CallbackInfo ci) {
		if (!handPushed) return;
		matrices.method_22909();
		handPushed = false;
	}

}
