package calridor.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import calridor.CalridorClient;

@Mixin(net.minecraft.class_636.class)
public class MixinClientPlayerInteractionManager {

    @Inject(method = "interactBlock", at = @At("HEAD"), cancellable = true)
    private void onInteractBlock(net.minecraft.class_746 player, net.minecraft.class_1268 hand, net.minecraft.class_3965 hitResult, CallbackInfoReturnable<net.minecraft.class_1269> cir) {
        if (CalridorClient.getInstance().isDestructed()) return;
        if (CalridorClient.getInstance().getModuleManager() == null) return;

        if (CalridorClient.getInstance().getModuleManager().onInteractBlockPre(hitResult, hand)) {
            cir.setReturnValue(net.minecraft.class_1269.field_5811);
        }
    }

    @Inject(method = "attackEntity", at = @At("HEAD"), cancellable = true)
    private void onAttackEntity(net.minecraft.class_1657 player, net.minecraft.class_1297 target, CallbackInfo ci) {
        if (CalridorClient.getInstance().isDestructed()) return;
        if (CalridorClient.getInstance().getModuleManager() == null) return;

        net.minecraft.class_310 c = net.minecraft.class_310.method_1551();

        if (calridor.util.SanityFilter.isEnabled() && c.field_1755 != null) {
            if (calridor.module.Module.isDeveloperMode()) System.err.println("[SanityFilter] Blocked attack while screen open: " + c.field_1755.getClass().getSimpleName());
            ci.cancel();
            return;
        }

        if (target != null && calridor.util.SanityFilter.isEnabled() && c.field_1724 != null) {
            double dist = c.field_1724.method_5739(target);
            double maxReach = 7.0;
            if (Double.isNaN(dist) || Double.isInfinite(dist) || dist > maxReach || dist < 0) {
                calridor.util.SanityFilter.validateRange(dist, maxReach);
                ci.cancel();
                return;
            }
        }

        if (CalridorClient.getInstance().getModuleManager().onAttackEntityPre(target)) {
            ci.cancel();
            return;
        }

        if (target instanceof net.minecraft.class_1309 le) {
            calridor.ui.hud.TargetInfo.onAttack(le);
            CalridorClient.getInstance().getModuleManager().onAttackEntity(le);
        }
        CalridorClient.getInstance().getModuleManager().onAttackAnyEntity(target);
        calridor.util.ActionManager.onHit();
    }
}
