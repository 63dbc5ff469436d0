package calridor.mixin;

import net.minecraft.class_12392;
import net.minecraft.class_1309;
import net.minecraft.class_1657;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import calridor.CalridorClient;
import calridor.module.combat.Reach;

@Mixin(class_1309.class)
public class MixinLivingEntity {

    @Inject(method = "getAttackRange", at = @At("RETURN"), cancellable = true)
    private void onGetAttackRange(CallbackInfoReturnable<class_12392> cir) {
        if (CalridorClient.getInstance() == null || CalridorClient.getInstance().isDestructed()) return;
        if (CalridorClient.getInstance().getModuleManager() == null) return;
        if (!((Object) this instanceof class_1657)) return;

        Reach r = (Reach) CalridorClient.getInstance().getModuleManager().getModule("Reach");
        if (r == null || !r.isEnabled()) return;

        class_12392 original = cir.getReturnValue();
        if (original == null) return;

        double reach = r.getReach();
        float entityExtra = (float)(reach - 3.0);

        cir.setReturnValue(new class_12392(
                original.comp_5260(),
                original.comp_5261() + entityExtra,
                original.comp_5262(),
                original.comp_5263(),
                original.comp_5265(),
                original.comp_5266() + entityExtra
        ));
    }
}
