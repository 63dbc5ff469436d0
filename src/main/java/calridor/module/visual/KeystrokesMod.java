package calridor.module.visual;

import calridor.module.Category;
import calridor.module.Module;
import calridor.module.Setting;

public class KeystrokesMod extends Module {
    public KeystrokesMod() {
        super("Keystrokes", "Shows WASD / mouse keystrokes on screen", Category.VISUAL);
    }

    @Override
    protected void initSettings() {
        // Options are indexed in the order listed, so the default 1 selects Standard.
        addSetting(new Setting("preset", "Preset", 1, "Minimal", "Standard", "Full").tip("Keystrokes layout preset"));
        addSetting(new Setting("x", "X", 4, 0, 1920, 1, Setting.Type.SLIDER).tip("Keystrokes X position"));
        addSetting(new Setting("y", "Y", 100, 0, 1080, 1, Setting.Type.SLIDER).tip("Keystrokes Y position"));
        addSetting(new Setting("sz", "Key Size", 22, 14, 40, 1, Setting.Type.SLIDER).tip("Size of each key in pixels"));
        addSetting(new Setting("gap", "Gap", 2, 0, 8, 1, Setting.Type.SLIDER).tip("Gap between keys in pixels"));
        addSetting(new Setting("spacew", "Space Width", 70, 30, 150, 1, Setting.Type.SLIDER).tip("Width of the spacebar key"));
        // Default 0 is Off. The six colour settings below are shown only while themeMatch() reads
        // 0. Border Width and Opacity have no visibility rule, so they stay editable in every
        // mode, as the tip promises.
        addSetting(new Setting("themematch", "Theme Match", 0, "Off", "Accent", "Full")
                .tip("Take the key colours from the client theme instead of the six below. "
                   + "Accent = the borders and the pressed state follow the theme accent, the resting background and label stay yours. "
                   + "Full = every colour comes from the theme, so the key panel is the theme's own. "
                   + "Opacity and Border Width are always yours, so they keep working either way"));
        addSetting(new Setting("bgcolor", "BG Color", 0xFF000000, 0, 0xFFFFFFFF, 1, Setting.Type.COLOR)
            .tip("Key background color").visible(() -> themeMatch() == 0));
        addSetting(new Setting("bgpress", "BG Pressed", 0xFFFFFFC8, 0, 0xFFFFFFFF, 1, Setting.Type.COLOR)
            .tip("Key pressed background color").visible(() -> themeMatch() == 0));
        addSetting(new Setting("textcol", "Text Color", 0xFFFFFFFF, 0, 0xFFFFFFFF, 1, Setting.Type.COLOR)
            .tip("Key label text color").visible(() -> themeMatch() == 0));
        addSetting(new Setting("textpress", "Text Pressed", 0xFF000000, 0, 0xFFFFFFFF, 1, Setting.Type.COLOR)
            .tip("Key label color when pressed").visible(() -> themeMatch() == 0));
        addSetting(new Setting("bordercol", "Border Color", 0xFF666666, 0, 0xFFFFFFFF, 1, Setting.Type.COLOR)
            .tip("Border color when not pressed").visible(() -> themeMatch() == 0));
        addSetting(new Setting("borderacc", "Border Accent", 0xFF85A5FF, 0, 0xFFFFFFFF, 1, Setting.Type.COLOR)
            .tip("Border accent color when pressed").visible(() -> themeMatch() == 0));
        // Border Width may be 0, so anything that draws borders must accept a zero thickness.
        addSetting(new Setting("borderw", "Border Width", 1, 0, 4, 1, Setting.Type.SLIDER).tip("Key border thickness"));
        addSetting(new Setting("opacity", "Opacity", 180, 30, 255, 5, Setting.Type.SLIDER).tip("Key background opacity (0-255)"));
        addSetting(new Setting("fadespeed", "Fade Speed", 8, 1, 20, 1, Setting.Type.SLIDER).tip("How fast keys fade when pressed/released"));
    }

    /** 0 Off / 1 Accent / 2 Full, clamped to that range. */
    public int themeMatch() {
        // A stored value outside 0..2 is pulled to the nearest end, so 5 reads as Full and -1 as
        // Off. Callers can rely on getting only 0, 1 or 2.
        return Math.clamp(getSetting("themematch").asInt(), 0, 2);
    }
}
