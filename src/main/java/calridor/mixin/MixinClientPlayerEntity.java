package calridor.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import calridor.CalridorClient;
import calridor.module.misc.Focus;
import calridor.module.movement.NoSlow;
import calridor.module.movement.Sprint;
import calridor.module.movement.Velocity;

@Mixin(net.minecraft.class_746.class)
public class MixinClientPlayerEntity {

    @Inject(
            method = "sendMovementPackets",
            at = @At("HEAD")
    )
    private void onSendPacketsPre(CallbackInfo ci) {
        if (CalridorClient.getInstance().isDestructed()) return;
        if (CalridorClient.getInstance().getModuleManager() == null) return;
        CalridorClient.getInstance().getModuleManager().onPreMotion();
    }

    @Inject(
            method = "sendMovementPackets",
            at = @At("TAIL")
    )
    private void onSendPacketsPost(CallbackInfo ci) {
        if (CalridorClient.getInstance().isDestructed()) return;
        if (CalridorClient.getInstance().getModuleManager() == null) return;
        CalridorClient.getInstance().getModuleManager().onPostMotion();
    }

    @Unique
    private int prevHurtTime;

    @Unique
    private int vmSwingStartTick = -1;
    @Unique
    private boolean vmSwingActive = false;

    @Inject(
            method = "swingHand",
            at = @At("HEAD")
    )
    private void onSwingHand(CallbackInfo ci) {
        if (CalridorClient.getInstance().isDestructed()) return;
        if (CalridorClient.getInstance().getModuleManager() == null) return;
        calridor.module.visual.CrosshairMod cm =
                (calridor.module.visual.CrosshairMod) CalridorClient.getInstance()
                        .getModuleManager().getModule("Crosshair");
        if (cm != null && cm.isEnabled()) {
            calridor.ui.hud.CrosshairRenderer.onSwingGlobal();
        }
    }

    @Inject(
            method = "swingHand",
            at = @At("TAIL")
    )
    private void onSwingHandTail(net.minecraft.class_1268 hand, CallbackInfo ci) {
        if (CalridorClient.getInstance().isDestructed()) return;
        if (CalridorClient.getInstance().getModuleManager() == null) return;
        calridor.module.visual.ViewModel vm =
                (calridor.module.visual.ViewModel) CalridorClient.getInstance().getModuleManager().getModule("ViewModel");
        if (vm == null || !vm.isEnabled()) return;
        net.minecraft.class_746 self = (net.minecraft.class_746)(Object)this;
        boolean customHand = vm.useCustomHandBoth(self);
        if (!vm.isSwingEnabled(customHand)) return;
        vmSwingStartTick = self.field_6012;
        vmSwingActive = true;
    }

    @Inject(method = "tick", at = @At("TAIL"))
    private void onTick(CallbackInfo ci) {
        if (CalridorClient.getInstance().isDestructed()) return;
        if (CalridorClient.getInstance().getModuleManager() == null) return;

        net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
        if (client.field_1724 == null) return;

        net.minecraft.class_746 self = (net.minecraft.class_746)(Object)this;

        int ht = self.field_6235;
        if (ht > prevHurtTime) {
            calridor.util.ActionManager.onGotHit();
            Velocity vel =
                    (Velocity) CalridorClient.getInstance().getModuleManager().getModule("Velocity");
            if (vel != null) vel.onHurt();
            Focus focus = (Focus)
                    CalridorClient.getInstance().getModuleManager().getModule("Focus");
            if (focus != null) focus.onHurt();
            calridor.module.combat.Backtrack bt =
                    (calridor.module.combat.Backtrack) CalridorClient.getInstance().getModuleManager().getModule("Backtrack");
            if (bt != null) bt.onHurt();
            calridor.module.misc.PvPStats pvpStats =
                    (calridor.module.misc.PvPStats) CalridorClient.getInstance().getModuleManager().getModule("PvPStats");
            if (pvpStats != null) pvpStats.onHurt();
        }
        prevHurtTime = ht;

        calridor.module.misc.PvPStats pvpTickStats =
                (calridor.module.misc.PvPStats) CalridorClient.getInstance().getModuleManager().getModule("PvPStats");
        if (pvpTickStats != null) pvpTickStats.onClientTick(self);

        Sprint sprintMod =
                (Sprint) CalridorClient.getInstance().getModuleManager().getModule("Sprint");
        if (sprintMod != null) {
            boolean hasForward = client.field_1690.field_1894.method_1434();
            if (sprintMod.shouldSprint(hasForward)) {
                if (!self.method_5624()) calridor.util.ActionManager.onSprint();
                self.method_5728(true);
            }
        }

        if (vmSwingActive) {
            calridor.module.visual.ViewModel vm =
                    (calridor.module.visual.ViewModel) CalridorClient.getInstance().getModuleManager().getModule("ViewModel");
            if (vm != null && vm.isEnabled()) {
                boolean customHand = vm.useCustomHandBoth(self);
                if (vm.isSwingEnabled(customHand)) {
                    int elapsed = self.field_6012 - vmSwingStartTick;
                    float progress = (float) elapsed / vm.getSwingDuration(customHand);
                    if (progress >= 1.0f) {
                        self.field_6251 = 1.0f;
                        self.field_6252 = false;
                        vmSwingActive = false;
                    } else {
                        self.field_6251 = Math.min(progress, 1.0f);
                        self.field_6252 = true;
                    }
                } else {
                    vmSwingActive = false;
                }
            } else {
                vmSwingActive = false;
            }
        }
    }

    @Inject(
            method = "shouldSlowDown",
            at = @At("HEAD"),
            cancellable = true
    )
    private void onShouldSlowDown(CallbackInfoReturnable<Boolean> cir) {
        if (CalridorClient.getInstance().isDestructed()) return;
        NoSlow ns = NoSlow.getInstance();
        if (ns != null && ns.isEnabled() && ns.isGrimActive()) cir.setReturnValue(false);
    }

    @Inject(
            method = "getActiveItemSpeedMultiplier",
            at = @At("HEAD"),
            cancellable = true
    )
    private void onItemSpeedMultiplier(CallbackInfoReturnable<Float> cir) {
        if (CalridorClient.getInstance().isDestructed()) return;
        NoSlow ns = NoSlow.getInstance();
        if (ns != null && ns.isEnabled() && ns.isGrimActive()) cir.setReturnValue(1.0f);
    }
}
