package calridor.module.misc;

import java.util.Set;

import net.minecraft.class_310;

import calridor.CalridorClient;
import calridor.module.Category;
import calridor.module.Module;
import calridor.module.ModuleManager;
import calridor.module.Setting;

public class GhostMode extends Module {
    public GhostMode() {
        super("GhostMode", "Hides HUD elements and modules for a clean look", Category.MISC);
    }

    protected void initSettings() {
        this.addSetting((new Setting("showfps", "Show FPS", 0, 0, 1, 1, Setting.Type.BOOLEAN)).tip("Show FPS counter even in ghost mode"));
        this.addSetting((new Setting("hidenotifs", "Hide Notifications", 0, 0, 1, 1, Setting.Type.BOOLEAN)).tip("Hide all notifications"));
        this.addSetting((new Setting("fake", "Fake", 0, 0, 1, 1, Setting.Type.BOOLEAN)).tip("Fake clean client: hide combat/blatant modules, only sprint in movement"));
        this.addSetting((new Setting("ex_combat", "Show Combat", 0, 0, 1, 1, Setting.Type.BOOLEAN)).tip("Show all combat modules despite fake mode").visible(() -> this.getSetting("fake").asBoolean()));
        this.addSetting((new Setting("ex_blatant", "Show Blatant", 0, 0, 1, 1, Setting.Type.BOOLEAN)).tip("Show all blatant modules despite fake mode").visible(() -> this.getSetting("fake").asBoolean()));
        this.addSetting((new Setting("ex_movement", "Show Movement", 0, 0, 1, 1, Setting.Type.BOOLEAN)).tip("Show all movement modules despite fake mode").visible(() -> this.getSetting("fake").asBoolean()));
        this.addSetting((new Setting("ex_misc", "Show Misc", 0, 0, 1, 1, Setting.Type.BOOLEAN)).tip("Show all misc modules despite fake mode").visible(() -> this.getSetting("fake").asBoolean()));
        this.addSetting((new Setting("ex_extra", "Extra Modules", 0, "None", "+AimAssist", "+KillAura", "+AutoCrystal", "+WTap", "+Velocity", "+Scaffold", "+All")).tip("Additional module exceptions").visible(() -> this.getSetting("fake").asBoolean()));
    }

    public boolean isFake() {
        return this.isEnabled() && this.getSetting("fake").asBoolean();
    }

    public static boolean shouldHideNotifications() {
        ModuleManager mm = getManager();
        if (mm == null) {
            return false;
        } else {
            GhostMode gm = (GhostMode)mm.getModule("GhostMode");
            return gm != null && gm.isEnabled() && gm.getSetting("hidenotifs").asBoolean();
        }
    }

    public static boolean isFakeActive() {
        ModuleManager mm = getManager();
        if (mm == null) {
            return false;
        } else {
            GhostMode gm = (GhostMode)mm.getModule("GhostMode");
            return gm != null && gm.isFake();
        }
    }

    private static final Set<String> HIDDEN_VISUALS = Set.of("PredictionBox", "Trajectories", "ArrayList", "ESP");

    public static boolean isModuleShown(Module m) {
        if (m.isDevOnly() && !Module.isDeveloperMode()) {
            return false;
        } else {
            ModuleManager mm = getManager();
            if (mm == null) {
                return true;
            } else {
                GhostMode gm = (GhostMode)mm.getModule("GhostMode");
                if (gm != null && gm.isFake()) {
                    String extra = gm.getSetting("ex_extra").getModeName();
                    if (!extra.equals("None") && !extra.equals("All")) {
                        String allowed = extra.replace("+", "");
                        if (m.name.equals(allowed)) {
                            return true;
                        }
                    }

                    if (extra.equals("+All")) {
                        return true;
                    } else {
                        boolean exCombat = gm.getSetting("ex_combat").asBoolean();
                        boolean exBlatant = gm.getSetting("ex_blatant").asBoolean();
                        boolean exMovement = gm.getSetting("ex_movement").asBoolean();
                        boolean exMisc = gm.getSetting("ex_misc").asBoolean();
                        return switch (m.category) {
                            case COMBAT -> exCombat;
                            case BLATANT -> exBlatant;
                            case MOVEMENT -> exMovement || m.name.equals("Sprint") || m.name.equals("FreeLook");
                            case MISC -> exMisc || m.name.equals("Focus") || m.name.equals("StreamerMode") || m.name.equals("CheatDetector") || m.name.equals("AntiPack") || m.name.equals("TimeChanger") || m.name.equals("MentionPing");
                            case VISUAL -> !HIDDEN_VISUALS.contains(m.name);
                            case CLIENT -> true;
                        };
                    }
                } else {
                    return true;
                }
            }
        }
    }

    public static boolean isCategoryShown(Category cat) {
        ModuleManager mm = getManager();
        if (mm == null) {
            return true;
        } else {
            GhostMode gm = (GhostMode)mm.getModule("GhostMode");
            if (gm != null && gm.isFake()) {
                if (cat == Category.MISC) {
                    return true;
                } else if (cat == Category.VISUAL) {
                    return true;
                } else {
                    return mm.getModules(cat).stream().anyMatch(GhostMode::isModuleShown);
                }
            } else {
                return true;
            }
        }
    }

    private static ModuleManager getManager() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) {
            return null;
        } else {
            CalridorClient mod = CalridorClient.getInstance();
            return mod.getModuleManager();
        }
    }
}
