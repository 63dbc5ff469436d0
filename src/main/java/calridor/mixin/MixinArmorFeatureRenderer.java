/*
 * Cancels the vanilla armor draw for one slot when NoRender asks to hide it, but only for render
 * states whose field_58171 equals class_1299.field_6097; ArmorHideState.isSelf tells NoRender
 * whether the state is the local player's.
 */
package calridor.mixin;

import net.minecraft.class_10034;
import net.minecraft.class_11659;
import net.minecraft.class_1299;
import net.minecraft.class_1304;
import net.minecraft.class_1799;
import net.minecraft.class_4587;
import net.minecraft.class_970;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import calridor.CalridorClient;
import calridor.module.visual.NoRender;
import calridor.util.ArmorHideState;

/*
 * Hide armor model for the local player or others based on NoRender armor toggles.
 */
@Mixin(class_970.class)
public class MixinArmorFeatureRenderer {

    @Inject(method = "renderArmor", at = @At("HEAD"), cancellable = true)
    private void onRenderArmor(class_4587 matrices, class_11659 cmdQueue, class_1799 stack, class_1304 slot, int light, class_10034 state, CallbackInfo ci) {
        // Any other value of field_58171 returns here, so that armor always draws through the
        // vanilla path.
        if (state.field_58171 != class_1299.field_6097) {
            return;
        }
        NoRender nr = getNoRender();
        if (nr != null && nr.shouldHideArmor(slot, ArmorHideState.isSelf(state))) {
            ci.cancel();
        }
    }

    /**
     * Returns null while the client instance is missing, destructed or has no module manager, so
     * the hook then lets armor draw.
     */
    private static NoRender getNoRender() {
        if (CalridorClient.getInstance() == null || CalridorClient.getInstance().isDestructed()) return null;
        if (CalridorClient.getInstance().getModuleManager() == null) return null;
        return (NoRender) CalridorClient.getInstance().getModuleManager().getModule("NoRender");
    }
}
