package calridor.module.visual;

import calridor.module.Category;
import calridor.module.Module;
import calridor.module.Setting;

public class Fullbright extends Module {

    private static Fullbright instance;

    public Fullbright() {
        super("Fullbright", "Light the whole world, day or night", Category.VISUAL);
        instance = this;
    }

    public static float brightness() {
        return instance != null && instance.isEnabled()
                ? (float) instance.getSetting("brightness").value : -1f;
    }

    @Override
    protected void initSettings() {
        addSetting(new Setting("brightness", "Brightness", 8.0, 0.0, 16.0, 0.1, Setting.Type.SLIDER)
                .tip("Lightmap brightness factor. Vanilla gamma is 0.5, 1.0 is torch-bright, higher over-exposes the darkest blocks. 0 is pitch black."));
    }
}
