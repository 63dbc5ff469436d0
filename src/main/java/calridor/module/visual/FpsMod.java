package calridor.module.visual;

import calridor.module.Category;
import calridor.module.Module;
import calridor.module.Setting;

public class FpsMod extends Module {

    public FpsMod() {
        super("FPS", "Shows FPS counter on screen", Category.VISUAL);
    }

    @Override
    protected void initSettings() {
        addSetting(new Setting("x", "X", 4.0, 0.0, 1920.0, 1.0, Setting.Type.SLIDER)
                .tip("FPS counter X position"));
        addSetting(new Setting("y", "Y", 4.0, 0.0, 1080.0, 1.0, Setting.Type.SLIDER)
                .tip("FPS counter Y position"));
    }
}
