package calridor.mixin;

import net.minecraft.class_11908;
import net.minecraft.class_309;
import net.minecraft.class_310;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import calridor.CalridorClient;
import calridor.module.Module;
import calridor.module.Setting;
import calridor.module.movement.FreeLook;
import calridor.ui.clickgui.CloseOverlay;
import calridor.util.CommandBinds;

@Mixin(class_309.class)
public class MixinKeyboard {

    @Shadow
    @Final
    private class_310 field_1678;

    @Inject(method = "onKey", at = @At("HEAD"), cancellable = true)
    private void onKey(long window, int action, class_11908 keyInput, CallbackInfo ci) {
        if (CalridorClient.getInstance().isDestructed()) return;
        if (CloseOverlay.swallowsEscape(keyInput.comp_4795())) {
            ci.cancel();
            return;
        }
        if (CalridorClient.getInstance().getModuleManager() == null) return;
        if (field_1678.field_1755 != null) return;

        // Hold-mode FreeLook enables on press; other binds toggle on release
        for (Module m : CalridorClient.getInstance().getModuleManager().getModules()) {
            if (!m.isVisibleToUser() || m.hiddenInGui()) continue;
            if (m.getKeyBind() == 0) continue;
            if (keyInput.comp_4795() == m.getKeyBind()) {
                if (m instanceof FreeLook fl && fl.isHoldMode()) {
                    if (action == GLFW.GLFW_PRESS && !m.isEnabled()) {
                        m.setEnabled(true);
                    }
                } else if (action == GLFW.GLFW_RELEASE) {
                    m.toggle();
                }
            }
        }
        // A module key may have self-destructed the client (the module manager is gone)
        if (CalridorClient.getInstance().isDestructed()) return;

        for (Module m : CalridorClient.getInstance().getModuleManager().getModules()) {
            if (!m.isVisibleToUser() || m.hiddenInGui()) continue;
            for (Setting s : m.getSettings()) {
                if (s.type == Setting.Type.KEYBIND && s.asInt() != 0) {
                    if (keyInput.comp_4795() == s.asInt() && action == GLFW.GLFW_RELEASE) {
                        m.onSettingKeybind(s);
                    }
                }
            }
        }

        if (action == GLFW.GLFW_RELEASE) {
            CommandBinds.fire(keyInput.comp_4795());
        }
    }
}
