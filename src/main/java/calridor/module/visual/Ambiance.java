package calridor.module.visual;

import net.minecraft.class_1959;

import calridor.module.Category;
import calridor.module.Setting;

/**
 * Client-side ambience overrides: weather forcing, a world lighting tint, and cloud scroll speed.
 * All static getters are safe to call when the module is disabled.
 */
public class Ambiance extends calridor.module.Module {

    private static Ambiance instance;

    public Ambiance() {
        super("Ambiance", "Weather override, world lighting tint and cloud speed", Category.VISUAL);
        instance = this;
    }

    public static boolean isActive() {
        return instance != null && instance.isEnabled();
    }

    /** Forced rain intensity in [0,1], or {@code -1} when weather forcing is off. */
    public static float forcedRain() {
        if (!weatherOverride()) return -1f;
        return (float) instance.getSetting("intensity").value / 100f;
    }

    /** Forced thunder strength in [0,1], or {@code -1} when weather forcing is off. */
    public static float forcedThunder() {
        if (!weatherOverride()) return -1f;
        return (float) instance.getSetting("thunder").value / 100f;
    }

    /** Forced precipitation type, or {@code null} when weather forcing is off. */
    public static class_1959.class_1963 forcedPrecip() {
        if (!weatherOverride()) return null;
        return switch ((int) instance.getSetting("precip").value) {
            case 1 -> class_1959.class_1963.field_9382;
            case 2 -> class_1959.class_1963.field_9383;
            default -> null; // Biome = vanilla biome precipitation
        };
    }

    public static int tintColor() {
        return isActive() ? (int) instance.getSetting("tint").value : -1;
    }

    public static float tintStrength() {
        return isActive() ? (float) instance.getSetting("tintstrength").value / 100f : 0f;
    }

    public static float cloudSpeed() {
        return isActive() ? (float) instance.getSetting("cloudspeed").value : 1f;
    }

    private static boolean weatherOverride() {
        return isActive() && instance.getSetting("forceweather").asBoolean();
    }

    @Override
    protected void initSettings() {
        addSetting(new Setting("forceweather", "Force Weather", 0.0, 0.0, 1.0, 1.0, Setting.Type.BOOLEAN)
                .tip("Override weather client-side (your view only)"));
        addSetting(new Setting("intensity", "Precipitation", 100.0, 0.0, 100.0, 5.0, Setting.Type.SLIDER)
                .tip("Rain/snow intensity (0 = clear, 100 = heavy)")
                .visible(() -> getSetting("forceweather").asBoolean()));
        addSetting(new Setting("precip", "Type", 0.0, "Biome", "Rain", "Snow")
                .tip("What precipitation renders as — Biome uses normal biome rules (snow in cold, rain in warm)")
                .visible(() -> getSetting("forceweather").asBoolean()));
        addSetting(new Setting("thunder", "Thunder", 0.0, 0.0, 100.0, 5.0, Setting.Type.SLIDER)
                .tip("Thunder sky darkening intensity (needs precipitation to be visible)")
                .visible(() -> getSetting("forceweather").asBoolean()));
        addSetting(new Setting("tint", "Tint", -1.0, 0.0, -1.0, 1.0, Setting.Type.COLOR)
                .tip("World lighting tint color (white = off)"));
        addSetting(new Setting("tintstrength", "Tint Strength", 0.0, 0.0, 100.0, 5.0, Setting.Type.SLIDER)
                .tip("How strongly the tint color applies to world lighting"));
        addSetting(new Setting("cloudspeed", "Cloud Speed", 1.0, 0.0, 5.0, 0.05, Setting.Type.SLIDER)
                .tip("Cloud movement speed multiplier (0 = frozen)"));
    }
}
