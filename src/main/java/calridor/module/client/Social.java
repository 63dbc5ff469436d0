package calridor.module.client;

import net.minecraft.class_310;
import net.minecraft.class_642;

import calridor.CalridorClient;
import calridor.module.Category;
import calridor.module.Setting;
import calridor.social.SocialManager;
import calridor.ui.clickgui.SocialScreen;

public class Social extends calridor.module.Module {

    private boolean lastPresence = true, lastFriendsOnly = false, lastConnected = false;
    private String lastServer = "", lastConfig = "";

    public Social() {
        super("Social", "Friends, DMs and config sharing over the cloud", Category.CLIENT);
        setEnabled(true);
    }

    @Override
    protected void initSettings() {
        addSetting(new Setting("presence", "Presence", 1.0, 0.0, 1.0, 1.0, Setting.Type.BOOLEAN)
                .tip("Broadcast your online status, server and config to friends"));
        addSetting(new Setting("allowdms", "Allow DMs", 0.0, "Everyone", "Friends only")
                .tip("Who may DM you"));
        addSetting(new Setting("notifrequests", "Notify Requests", 1.0, 0.0, 1.0, 1.0, Setting.Type.BOOLEAN)
                .tip("Notify when someone sends you a friend request"));
        addSetting(new Setting("notifdms", "Notify DMs", 1.0, 0.0, 1.0, 1.0, Setting.Type.BOOLEAN)
                .tip("Notify when someone DMs you"));
        addSetting(new Setting("showserver", "Show Server Info", 1.0, 0.0, 1.0, 1.0, Setting.Type.BOOLEAN)
                .tip("Show a friend's current server and a join shortcut next to their name in a DM"));
        addSetting(new Setting("opacity", "Menu Opacity", 200.0, 40.0, 255.0, 5.0, Setting.Type.SLIDER)
                .tip("Panel transparency of the social menu (lower = more transparent)"));
        addSetting(new Setting("animscale", "Micro Anim Speed", 0.5, 0.0, 1.0, 0.05, Setting.Type.SLIDER)
                .tip("Scales the short social-menu animations (head clicks, button presses, bubbles). Tab/page swaps use the ClickGUI animation speed directly"));
        addSetting(new Setting("menu", "Open Menu", 0.0, 0.0, 0.0, 0.0, Setting.Type.KEYBIND)
                .tip("Press this key to open the social menu directly (skips the ClickGUI)"));
    }

    /** Opens the social menu when its keybind fires and no other screen is open. */
    @Override
    public void onSettingKeybind(Setting s) {
        if (s != null && "menu".equals(s.id)) {
            class_310 mc = class_310.method_1551();
            if (mc.field_1755 == null) mc.method_1507(new SocialScreen(null));
        }
    }

    @Override
    public void onTick() {
        boolean connected = ServerBridge.isConnected();
        boolean presence = getSetting("presence").asBoolean();
        boolean friendsOnly = "Friends only".equals(getSetting("allowdms").getModeName());
        class_642 entry = class_310.method_1551().method_1558();
        String server = entry == null ? "singleplayer" : entry.field_3761;
        String config = CalridorClient.getInstance().getConfigManager().getCurrentConfig();
        boolean moved = !server.equals(lastServer) || !config.equals(lastConfig);
        lastServer = server; lastConfig = config;
        if (connected != lastConnected || presence != lastPresence || friendsOnly != lastFriendsOnly) {
            lastConnected = connected; lastPresence = presence; lastFriendsOnly = friendsOnly;
            if (connected) {
                ServerBridge.sendPresenceMode(presence, server, config);
                ServerBridge.sendDmPolicy(friendsOnly);
                SocialManager.getInstance().pushAccent();
            }
        } else if (moved && connected && presence) ServerBridge.sendPresenceMode(true, server, config);
    }

    @Override
    public void onEnable() { lastPresence = getSetting("presence").asBoolean(); }
}
