package calridor.mixin;

import net.minecraft.class_1309;
import net.minecraft.class_746;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import calridor.CalridorClient;
import calridor.module.movement.JumpFix;

@Mixin(class_1309.class)
public abstract class MixinLivingEntityJumpCooldown {

    @Shadow
    private int field_6228;

    @Inject(method = "tick", at = @At("HEAD"))
    private void onTick(CallbackInfo ci) {
        class_1309 self = (class_1309)(Object)this;
        if (!(self instanceof class_746)) return;
        CalridorClient client = CalridorClient.getInstance();
        if (client == null || client.isDestructed()) return;
        JumpFix jumpFix = (JumpFix) client.getModuleManager().getModule("JumpFix");
        if (jumpFix != null && jumpFix.isEnabled()) {
            field_6228 = 0;
        }
    }
}
