package calridor.module.visual;

import calridor.module.Category;
import calridor.module.Module;
import calridor.module.Setting;

/**
 * Stretched-resolution look: renders at a preset aspect ratio and stretches the image
 * horizontally to fill the real window.
 */
public class Stretch extends Module {

    /**
     * Set by the constructor, so factor() reads the last Stretch created. It is null before any
     * exists.
     */
    private static Stretch INSTANCE;
    /** Target aspect per preset index; 5 = Custom (uses the Stretch slider). */
    private static final float[] PRESET_ASPECTS = {4f / 3f, 5f / 4f, 16f / 10f, 16f / 9f, 21f / 9f, -1f};

    public Stretch() {
        super("Stretch", "Stretches the world horizontally like CS2's 4:3 stretched resolution", Category.VISUAL);
        INSTANCE = this;
    }

    @Override
    protected void initSettings() {
        addSetting(new Setting("aspect", "Aspect", 0, "4:3", "5:4", "16:10", "16:9", "21:9", "Custom")
                .tip("Render at this aspect ratio, then stretch it to fill your window"));
        addSetting(new Setting("stretch", "Stretch", 1.33, 1, 2, 0.01, Setting.Type.SLIDER)
                .tip("Horizontal stretch multiplier (1 = off)")
                .visible(() -> (int) getSetting("aspect").value == 5 /* Custom */));
    }

    public boolean isCustom() {
        return (int) getSetting("aspect").value == 5;
    }

    /**
     * Horizontal scale factor to apply, given the real window aspect. 1 = off.
     */
    public static float factor(float realAspect) {
        Stretch s = INSTANCE;
        if (s == null || !s.isEnabled()) return 1f;
        int mode = (int) s.getSetting("aspect").value;
        // An index outside the table turns stretching off instead of throwing.
        if (mode < 0 || mode >= PRESET_ASPECTS.length) return 1f;
        float target = PRESET_ASPECTS[mode];
        if (target <= 0f) return (float) s.getSetting("stretch").value; // Custom
        // A zero or near-zero window aspect returns 1 instead of a degenerate factor.
        if (realAspect <= 0.0001f) return 1f;
        // A 16:9 window (1.778) with the 4:3 preset (1.333) gives 1.333. A window narrower than
        // the target gives a factor below 1.
        return realAspect / target;
    }
}
