package calridor;

import net.fabricmc.api.ClientModInitializer;

import calridor.cloud.CloudManager;
import calridor.config.ConfigManager;
import calridor.module.ModuleManager;
import calridor.ui.ArraylistRenderer;
import calridor.ui.hud.HudManager;

public class CalridorClient implements ClientModInitializer {

    private static CalridorClient instance;
    private ModuleManager moduleManager;
    private ArraylistRenderer arraylist;
    private HudManager hudManager;
    private ConfigManager configManager;
    private boolean destructed;

    @Override
    public void onInitializeClient() {
        instance = this;
        configManager = new ConfigManager();
        extractOfficialConfigs();
        IgnoreManager_init();
        CloudManager.init();
        moduleManager = new ModuleManager();
        arraylist = new ArraylistRenderer();
        hudManager = new HudManager();
        destructed = false;
        calridor.cosmetics.WingPickMigration.run();
        configManager.load("Default");
        // Streamer-mode settings are restored after the Default preset is loaded
        calridor.module.misc.StreamerMode.load();

        calridor.social.SocialManager.getInstance().load();
        calridor.util.UpdateManager.init();
        calridor.util.ChangelogManager.getInstance().init();
    }

    private static void IgnoreManager_init() {
        calridor.util.IgnoreManager.init();
    }

    // Writes the bundled official presets
    private void extractOfficialConfigs() {
        configManager.extractOfficial("Minemen",
                "F:BLATANT\nT:Dark\nM:AimAssist=true\nS:AimAssist:mode=1.0"
                + "\nS:AimAssist:magstrength=0.5"
                + "\nM:TriggerBot=true\nS:TriggerBot:mindelay=1.0\nS:TriggerBot:maxdelay=8.0"
                + "\nS:TriggerBot:crits=1.0\nS:TriggerBot:critpatience=5.0"
                + "\nM:Reach=true\nS:Reach:min=3.1\nS:Reach:max=3.1"
                + "\nS:Reach:chance=5.0"
                + "\nM:Velocity=true\nS:Velocity:chance=35.0"
                + "\nM:GhostMode=true"
                + "\nM:AntiBot=true\nM:ClickGUI=true\nM:Cosmetics=true"
                + "\nM:ESP=true\nM:FPS=true\nM:Keystrokes=true"
                + "\nM:NoRender=true\nM:PredictionBox=true"
                + "\nM:RenderFeatures=true\nM:TargetInfo=true"
                + "\nM:Trajectories=true\nM:Trails=true\nM:ViewModel=true\nM:Visuals=true\n");
    }

    public static CalridorClient getInstance() {
        return instance;
    }

    public ModuleManager getModuleManager() {
        return moduleManager;
    }

    public ArraylistRenderer getArraylist() {
        return arraylist;
    }

    public HudManager getHudManager() {
        return hudManager;
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public boolean isDestructed() {
        return destructed;
    }

    /**
     * Tear down every running system: cancel the close overlay, disable all
     * modules, drop the managers, stop the sanity filter and shut down the
     * cloud connection.
     */
    public void selfDestruct() {
        destructed = true;
        calridor.ui.clickgui.CloseOverlay.cancel();
        if (moduleManager != null) {
            moduleManager.disableAll();
        }
        moduleManager = null;
        arraylist = null;
        hudManager = null;
        calridor.util.SanityFilter.setEnabled(false);
        CloudManager.shutdown();
    }
}
