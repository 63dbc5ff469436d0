package calridor.module.visual;

import calridor.CalridorClient;
import calridor.module.Category;
import calridor.module.Module;
import calridor.module.Setting;
import calridor.ui.NotificationRenderer;

public class DamageWarning extends Module {
    private boolean wasLowHp = false;
    private static boolean lowHp = false;
    private static int overrideColor = 0xFFFF5555;
 
    public DamageWarning() {
        super("DamageWarning", "Notifies or changes HUD colour when HP is low", Category.VISUAL);
    }
 
    @Override
    protected void initSettings() {
        addSetting(new Setting("mode", "Mode", 0.0,
                "Notification", "Hud Colour")
                .tip("Notification = sends alert; Hud Colour = makes HUD elements red"));
        addSetting(new Setting("threshold", "Threshold", 8.0, 0.0, 20.0, 0.5, Setting.Type.SLIDER)
                .tip("HP value at which warning triggers"));
        addSetting(new Setting("color", "Override Colour", -43691.0, 0.0, -1.0, 1.0, Setting.Type.COLOR)
                .tip("Colour to use when Hud Colour mode is active")
                .visible(this::isHudColourMode));
        addSetting(new Setting("affect3d", "Affect 3D Elements", 0.0, 0.0, 1.0, 1.0, Setting.Type.BOOLEAN)
                .tip("Also apply colour override to nametags and ESP")
                .visible(this::isHudColourMode));
    }
 
    private boolean isHudColourMode() { return (int) getSetting("mode").value == 1; }
 
    @Override
    public void onEnable()  { wasLowHp = false; lowHp = false; }
 
    @Override
    public void onDisable() { lowHp = false; }
 
    @Override
    public void onTick() {
        if (mc.field_1724 == null) return;
        float hp        = mc.field_1724.method_6032();
        float threshold = (float) getSetting("threshold").value;
        boolean nowLow  = hp <= threshold;
        if (nowLow && !wasLowHp && (int) getSetting("mode").value == 0) {
            NotificationRenderer.push("DamageWarning",
                    "Low HP: " + Math.round(hp * 10f) / 10.0,
                    NotificationRenderer.Type.COMBAT);
        }
        wasLowHp = nowLow;
        lowHp = nowLow && isHudColourMode();
        if (lowHp) overrideColor = (int) getSetting("color").value;
    }
 
    /* Public API */
 
    public static boolean isColorOverride() { return lowHp; }
    public static int getOverrideColor()    { return overrideColor; }
 public static int hudColor(int original) {
        if (!lowHp) return original;
        int alpha = (original >>> 24) & 0xFF;
        return (alpha << 24) | (overrideColor & 0x00FFFFFF);
    }

    public static boolean shouldAffect3D() {
        return lowHp
                && CalridorClient.getInstance()
                .getModuleManager()
                .getModule("DamageWarning") != null
                && ((DamageWarning) CalridorClient.getInstance()
                .getModuleManager()
                .getModule("DamageWarning"))
                .getSetting("affect3d").asBoolean();
    }
}
