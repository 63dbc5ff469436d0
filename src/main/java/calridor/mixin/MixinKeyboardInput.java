package calridor.mixin;

import net.minecraft.class_10185;
import net.minecraft.class_241;
import net.minecraft.class_743;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import calridor.CalridorClient;
import calridor.accessor.InputAccessor;
import calridor.module.ModuleManager;
import calridor.module.combat.AutoMace;
import calridor.module.movement.Dive;
import calridor.module.movement.SnapTap;
import calridor.util.InputSim;
import calridor.util.MovementBlocker;

@Mixin(class_743.class)
public abstract class MixinKeyboardInput {
    @Inject(method = "tick", at = @At("RETURN"))
    private void onTickReturn(CallbackInfo ci) {
        if (CalridorClient.getInstance() == null || CalridorClient.getInstance().isDestructed()) return;

        ModuleManager mm = CalridorClient.getInstance().getModuleManager();
        if (mm == null) return;

        class_743 self = (class_743) (Object) this;
        boolean f = self.field_54155.comp_3159();
        boolean b = self.field_54155.comp_3160();
        boolean l = self.field_54155.comp_3161();
        boolean r = self.field_54155.comp_3162();

        SnapTap st = (SnapTap) mm.getModule("SnapTap");
        if (st != null && st.isEnabled()) {
            SnapTap.InputState state = new SnapTap.InputState(f, b, l, r);
            st.processInput(state);
            f = state.forward;
            b = state.back;
            l = state.left;
            r = state.right;
        }

        Dive dive = (Dive) mm.getModule("Dive");
        if (dive != null && Dive.isSuppressingMovement()) {
            f = b = l = r = false;
        }

        if (AutoMace.isSuppressingInput()) {
            f = b = l = r = false;
        }

        if (MovementBlocker.blockingInput()) {
            f = b = l = r = false;
        }

        boolean blocking = MovementBlocker.blockingInput();

        boolean f2 = blocking ? false : f;
        boolean b2 = blocking ? false : b;
        boolean l2 = blocking ? false : l;
        boolean r2 = blocking ? false : r;

        if (!blocking) {
            f2 = f2 || InputSim.takeForward();
            b2 = b2 || InputSim.takeBack();
            l2 = l2 || InputSim.takeLeft();
            r2 = r2 || InputSim.takeRight();
        }

        boolean jump = (!blocking) && (self.field_54155.comp_3163() || InputSim.takeJump());
        boolean sneak = (!blocking) && self.field_54155.comp_3164();
        boolean sprint = (!blocking) && self.field_54155.comp_3165();
        class_10185 modified = new class_10185(f2, b2, l2, r2, jump, sneak, sprint);

        self.field_54155 = modified;

        float mf = method_40218(modified.comp_3159(), modified.comp_3160());
        float mg = method_40218(modified.comp_3161(), modified.comp_3162());

        ((InputAccessor) this).setMovementVector(new class_241(mg, mf).method_35581());
    }

    @Shadow
    private static float method_40218(boolean positive, boolean negative) {
        return 0.0f;
    }
}
