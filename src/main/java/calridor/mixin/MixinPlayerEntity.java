package calridor.mixin;

import net.minecraft.class_1324;
import net.minecraft.class_1657;
import net.minecraft.class_5134;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import calridor.CalridorClient;
import calridor.module.combat.Reach;
import calridor.ui.NotificationRenderer;

@Mixin(class_1657.class)
public class MixinPlayerEntity {

    // Reach value of the last notification, so the same value is not announced again.
    @Unique
    private double lastNotifiedReach;

    // Last value written to the player's ENTITY_INTERACTION_RANGE attribute.
    // The attribute is only rewritten when the wanted reach changes.
    @Unique
    private double appliedEntityReach = -1.0;

    @Inject(method = "tick", at = @At("HEAD"))
    private void onTick(CallbackInfo ci) {
        // When the module is disabled the attribute is set back to vanilla 3.0 once;
        // after that the applied-value check short-circuits subsequent ticks.
        if (CalridorClient.getInstance().isDestructed()) return;
        if (CalridorClient.getInstance().getModuleManager() == null) return;

        class_1657 self = (class_1657) (Object) this;
        Reach r = (Reach) CalridorClient.getInstance().getModuleManager().getModule("Reach");
        double target = (r != null && r.isEnabled()) ? r.getReach() : 3.0;

        if (target == appliedEntityReach) return;
        appliedEntityReach = target;

        class_1324 attr = self.method_5996(class_5134.field_47759);
        if (attr != null) {
            attr.method_6192(target);
        }
    }

    @Inject(method = "getEntityInteractionRange",
            at = @At("RETURN"), cancellable = true)
    private void onGetEntityInteractionRange(CallbackInfoReturnable<Double> cir) {
        if (CalridorClient.getInstance().isDestructed()) return;
        if (CalridorClient.getInstance().getModuleManager() == null) return;
        Reach r = (Reach) CalridorClient.getInstance().getModuleManager().getModule("Reach");
        if (r == null || !r.isEnabled()) return;

        // Return the configured reach directly, independent of the attribute value.
        double reach = r.getReach();
        cir.setReturnValue(reach);

        // Notify once per distinct reach value above vanilla range.
        if (reach > 3.05 && Math.abs(reach - lastNotifiedReach) > 0.01) {
            float delta = (float) (reach - 3.0);
            NotificationRenderer.push("Reach",
                    String.format("Hit at %.2f (+%.2f) blocks", reach, delta),
                    NotificationRenderer.Type.REACH);
            lastNotifiedReach = reach;
        }
    }

    /**
     * While the reach module is enabled, block interaction range is the configured
     * reach plus one block.
     */
    @Inject(method = "getBlockInteractionRange",
            at = @At("RETURN"), cancellable = true)
    private void onGetBlockInteractionRange(CallbackInfoReturnable<Double> cir) {
        if (CalridorClient.getInstance().isDestructed()) return;
        if (CalridorClient.getInstance().getModuleManager() == null) return;
        Reach r = (Reach) CalridorClient.getInstance().getModuleManager().getModule("Reach");
        if (r == null || !r.isEnabled()) return;
        cir.setReturnValue(r.getReach() + 1.0);
    }
}
