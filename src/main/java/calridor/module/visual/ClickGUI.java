/*
 * Launches the click GUI instead of staying on as a toggle: enabling it opens either the sidebar
 * or the dropdown screen, picked by the style setting, then switches the module straight back off.
 * The opacity, overflow, occlusion, animation, close and Twin settings are only declared and given
 * defaults here.
 */
package calridor.module.visual;

import calridor.module.Category;
import calridor.module.Module;
import calridor.module.Setting;
import calridor.ui.clickgui.ClickGuiScreen;
import calridor.ui.clickgui.CloseOverlay;
import calridor.ui.clickgui.DropdownClickGuiScreen;
import calridor.ui.clickgui.Twin;

public class ClickGUI extends Module {
    public ClickGUI() {
        super("ClickGUI", "Opens the GUI", Category.VISUAL);
        setWorksInGui(true);
        setKeyBind(344); // Right Shift by default
    }

    @Override
    protected void initSettings() {
        addSetting(new Setting("style", "Style", 1, "Sidebar", "Dropdown").tip("GUI style"));
        addSetting(new Setting("clean", "Clean", 1, 0, 1, 1, Setting.Type.BOOLEAN).tip("Transparent clean look"));
        // The visibility predicate reads the clean toggle each time it is evaluated, so both
        // opacity sliders appear and disappear with it.
        addSetting(new Setting("mainopacity", "Main BG", 75, 0, 220, 5, Setting.Type.SLIDER)
                .tip("Opacity for sidebar, module list, config bar")
                .visible(() -> getSetting("clean").asBoolean()));
        addSetting(new Setting("panelopacity", "Panels BG", 100, 0, 220, 5, Setting.Type.SLIDER)
                .tip("Opacity for pop-up panels (settings, config, editor)")
                .visible(() -> getSetting("clean").asBoolean()));
        addSetting(new Setting("overflowmode", "Overflow", 0, "scroll", "expand")
                .tip("Method to use when settings popup no longer fits on screen"));
        addSetting(new Setting("occlusion", "Occlusion", 0, "clip", "hide", "off")
                .tip("Controls how the GUI handles screen edges and occlusion"));
        addSetting(new Setting("animationType", "Animation", 2, "Fade", "Bounce", "Build", "Slide", "Fall", "Elastic", "Zoom", "Wave", "Scatter", "Glitch", "None")
                .tip("Changes the opening animation of the clickgui"));
        addSetting(new Setting("closemode", "Close Mode", 0, "Normal", "Fast", "Input")
                .tip("How the GUI behaves while it closes"));
        // Shown only while the close mode's name is Fast, compared ignoring case.
        addSetting(new Setting("closespeed", "Close Speed", 3, 1, 8, 1, Setting.Type.SLIDER)
                .tip("Multiplier for the closing animation")
                .visible(() -> "Fast".equalsIgnoreCase(getSetting("closemode").getModeName())));
        addSetting(new Setting("twin", "Twin", 1, 0, 1, 1, Setting.Type.BOOLEAN)
                .tip("Theme twin in the bottom-right corner of the GUI"));
        addSetting(new Setting("twinSize", "Twin Size", 110, 60, 200, 5, Setting.Type.SLIDER)
                .tip("Height of the twin in pixels")
                .visible(() -> getSetting("twin").asBoolean()));
        // Option 0 is Random; options 1 to 7 choose a fixed image.
        addSetting(new Setting("twinPick", "Twin Image", 0, "Random", "1", "2", "3", "4", "5", "6", "7")
                .tip("Which image of your theme's set; Random re-rolls every time the GUI opens")
                .visible(() -> getSetting("twin").asBoolean()));
    }

    @Override
    public void onEnable() {
        // The pending close overlay is cancelled and the Twin roll made before a screen is opened,
        // so the new screen starts from this session's state.
        CloseOverlay.cancel();
        Twin.rollForNewSession();
        // Cast truncates the stored value; 0 opens the sidebar screen, and any other value opens
        // the dropdown.
        int style = (int) getSetting("style").value;
        if (style == 0) mc.method_1507(new ClickGuiScreen());
        else mc.method_1507(new DropdownClickGuiScreen());
        // Switching back off right away means the module never stays enabled, and each later
        // enable opens a new screen.
        setEnabled(false);
    }
}
