package calridor.module.visual;

import calridor.module.Category;
import calridor.module.Module;
import calridor.module.Setting;

public class Notifications extends Module {
    public Notifications() {
        super("Notifications", "Displays informations from the client", Category.VISUAL);
    }
    @Override
    protected void initSettings() {
        // Options are indexed in order, so the default 9 picks the last one, Ticker.
        addSetting(new Setting("style", "Style", 9,
                "Classic", "Compact", "Slide", "Fade", "Minimal", "Outline", "Toast", "Chat", "Banner", "Ticker").tip("How notifications are drawn"));
    }
}
