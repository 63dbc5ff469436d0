/*
 * Registers the display settings for nametags, health bars, the armor HUD and an on-screen title,
 * and keeps the window title in step with the "windowname" toggle through WindowNameManager.
 * Enabling the module and changing "windowname" both call applyWindowName. Disabling passes null
 * unconditionally. "showip" and "recordBar" are shown only while "titlemode" is set to its second
 * option.
 */
package calridor.module.visual;

import calridor.module.Category;
import calridor.module.Setting;

public class Visuals extends calridor.module.Module {

    public Visuals() {
        super("Visuals", "Nametags, health bars, and armor HUD", Category.VISUAL);
    }

    @Override
    protected void initSettings() {
        addSetting(new Setting("nametags", "Nametags", 1, 0, 1, 1, Setting.Type.BOOLEAN)
                .tip("Show entity nametags with health"));
        addSetting(new Setting("tagsize", "Tag Scale", 1.5, 0.5, 4.0, 0.1, Setting.Type.SLIDER)
                .tip("Scale of nametag text"));
        addSetting(new Setting("healthbar", "Health Bar", 1, 0, 1, 1, Setting.Type.BOOLEAN)
                .tip("Show health bar below nametags"));
        addSetting(new Setting("armor", "Armor HUD", 1, 0, 1, 1, Setting.Type.BOOLEAN)
                .tip("Show armor durability HUD"));
        addSetting(new Setting("title", "Title", 1, 0, 1, 1, Setting.Type.BOOLEAN)
                .tip("Show Calridor title on screen"));
        // A two-option setting whose value is the option index: 0 is "Simple" and 1 is
        // "GameSense".
        addSetting(new Setting("titlemode", "Title Mode", 0.0, "Simple", "GameSense")
                .tip("Simple = logo only; GameSense = FPS/ping/details"));
        addSetting(new Setting("version", "Version", 1, 0, 1, 1, Setting.Type.BOOLEAN)
                .tip("Show version number in title"));
        addSetting(new Setting("showip", "Display IP", 1, 0, 1, 1, Setting.Type.BOOLEAN)
                .tip("Shows server ip in title").visible(this::isTitleGamesense));
        addSetting(new Setting("recordBar", "Recorder Bar", 0, 0, 1, 1, Setting.Type.BOOLEAN)
                .tip("Show AimRecorder progress as a loading bar in the title accent bar instead of solid color")
                .visible(this::isTitleGamesense));
        // onChanged re-applies the window name right away, so toggling takes effect without
        // re-enabling the module.
        addSetting(new Setting("windowname", "Window Name", 1, 0, 1, 1, Setting.Type.BOOLEAN)
                .tip("Changes the minecraft window name")
                .onChanged(this::applyWindowName));
    }

    private boolean isTitleGamesense() {
        // The stored value is truncated to an int and compared with 1, the "GameSense" index.
        return (int) getSetting("titlemode").value == 1;
    }

    @Override
    public void onEnable() {
        applyWindowName();
    }

    @Override
    public void onDisable() {
        // Passes null whatever "windowname" is set to, so the change made while the module was on
        // is undone on disable.
        WindowNameManager.getInstance().update(null);
    }

    private void applyWindowName() {
        // Passes a title from WindowNameManager.composeTitle() when "windowname" is on, and null
        // when it is off.
        WindowNameManager.getInstance().update(
                getSetting("windowname").asBoolean()
                        ? WindowNameManager.composeTitle() : null
        );
    }
}
