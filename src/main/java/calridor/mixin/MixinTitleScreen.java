package calridor.mixin;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_4185;
import net.minecraft.class_442;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import calridor.ui.clickgui.SocialScreen;

@Mixin(class_442.class)
public class MixinTitleScreen {
    @Inject(method = "init", at = @At("TAIL"))
    private void onInit(CallbackInfo ci) {
        class_442 screen = (class_442) (Object) this;
        class_310 client = class_310.method_1551();
        
        int buttonWidth = 70;
        int buttonHeight = 20;
        int margin = 4;
        int x = client.method_22683().method_4486() - buttonWidth - margin;
        int y = margin;
        
        class_4185 socialButton = class_4185.method_46430(class_2561.method_43470("Social"), btn -> {
            client.method_1507(new SocialScreen(screen));
        }).method_46434(x, y, buttonWidth, buttonHeight).method_46431();
        
        ((ScreenAccessor) screen).addDrawableChild(socialButton);
    }
}
