package calridor.mixin;

import net.minecraft.class_10255;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import calridor.CalridorClient;
import calridor.module.ModuleManager;
import calridor.module.movement.BoatFly;

/*
 * Lets BoatFly take over boat movement and paddle animation.
 *
 * both injections gate hard on BoatFly being enabled and wanting to fly this boat,
 * so otherwise the stock behavior runs.
 */
@Mixin(class_10255.class)
public abstract class MixinAbstractBoatEntity {

    @Inject(method = "updateVelocity", at = @At("HEAD"), cancellable = true)
    private void boatfly$updateVelocity(CallbackInfo ci) {
        if (CalridorClient.getInstance().isDestructed()) return;
        ModuleManager mm = CalridorClient.getInstance().getModuleManager();
        if (mm == null) return;
        BoatFly bf = (BoatFly) mm.getModule("BoatFly");
        if (bf == null || !bf.isEnabled()) return;
        class_10255 self = (class_10255) (Object) this;
        if (!bf.shouldFly(self)) return;
        ci.cancel();
        bf.fly(self);
    }

    // replace the vanilla paddle update with BoatFly's own paddle animation while flying.
    @Inject(method = "updatePaddles", at = @At("HEAD"), cancellable = true)
    private void boatfly$updatePaddles(CallbackInfo ci) {
        if (CalridorClient.getInstance().isDestructed()) return;
        ModuleManager mm = CalridorClient.getInstance().getModuleManager();
        if (mm == null) return;
        BoatFly bf = (BoatFly) mm.getModule("BoatFly");
        if (bf == null || !bf.isEnabled()) return;
        class_10255 self = (class_10255) (Object) this;
        if (!bf.shouldFly(self)) return;
        ci.cancel();
        bf.animatePaddles(self);
    }
}
