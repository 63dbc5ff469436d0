package calridor.module.visual;

import java.awt.Color;

import calridor.cosmetics.CosmeticsManager;
import calridor.cosmetics.CosmeticsSync;
import calridor.cosmetics.Wardrobe;
import calridor.cosmetics.particle.ParticleWings;
import calridor.module.Category;
import calridor.module.Setting;

/**
 * Holds the wing, tail, halo, trail, jump and sync settings the cosmetics code reads, and gates
 * it: while on, its tick loads and maintains the bundled cosmetics, runs the cosmetics sync and
 * spawns the particle wings while wings are shown.
 */
public class Cosmetics extends calridor.module.Module {

    /** Wing model labels; the wingModel setting is an index into this and {@link #WING_IDS}. */
    public static final String[] WING_MODEL_MODES = {"Wings", "Dragon Wings (Air)", "Dragon Wings (Ender)",
            "Dragon Wings (Water)", "Angel Wings", "Demon Wings", "Butterfly Wings", "Fairy Wings", "Bat Wings",
            "Phoenix Wings", "Crystal Wings"};
    private static final String[] WING_IDS = {"wings", "dragon_wings_air", "dragon_wings_ender",
            "dragon_wings_water", "angel_wings", "demon_wings", "butterfly_wings", "fairy_wings", "bat_wings",
            "phoenix_wings", "crystal_wings"};
    /** Tail model labels; index 0 is no tail. */
    public static final String[] TAIL_MODEL_MODES = {"None", "Fox Tail", "Cat Tail", "Dragon Tail"};
    private static final String[] TAIL_IDS = {null, "fox_tail", "cat_tail", "dragon_tail"};

    private final ParticleWings particleWings = new ParticleWings();

    public Cosmetics() {
        super("Cosmetics", "Wings, tails, halo, trails and cosmetics sync", Category.VISUAL);
        // Cape animations and sync keep running behind the cosmetics screen.
        setWorksInGui(true);
    }

    /** Cosmetics index id of a wing model index (out-of-range indices are clamped). */
    public static String wingModelId(int index) {
        return WING_IDS[Math.max(0, Math.min(index, WING_IDS.length - 1))];
    }

    /** Cosmetics index id of a tail model index, or null for no tail. */
    public static String tailModelId(int index) {
        return index <= 0 || index >= TAIL_IDS.length ? null : TAIL_IDS[index];
    }

    /** The wing id to wear, or null while wings are switched off or hidden. */
    public String wingModelId() {
        if (!getSetting("wings").asBoolean() || getSetting("wingMode").asInt() < 1) return null;
        return wingModelId(getSetting("wingModel").asInt());
    }

    /** The tail id to wear, or null for none or while the models are switched off. */
    public String tailModelId() {
        return getSetting("wings").asBoolean() ? tailModelId(getSetting("tailModel").asInt()) : null;
    }

    /** The halo colour: the haloColor hue at full brightness, with the given alpha. */
    public int getHaloColor(int alpha) {
        Setting s = getSetting("haloColor");
        int rgb = Color.HSBtoRGB((float) (s.value / Math.max(1.0, s.max)), 0.75f, 1f);
        return (alpha & 0xFF) << 24 | (rgb & 0xFFFFFF);
    }

    @Override
    protected void initSettings() {
        // shared
        addSetting(bool("syncCosmetics", "Sync Cosmetics", 1, "Share your cosmetics with other calridor users and see theirs"));
        addSetting(bool("others", "Show Others", 1, "Render other players' cosmetics"));
        addSetting(bool("hideAnimatedCapesOthers", "Hide Animated Capes", 0, "Hide other players' animated capes"));
        addSetting(bool("animateOwnCape", "Animate Own Cape", 1, "Play your own animated cape"));
        // wings
        addSetting(bool("wings", "Wings", 1, "Wear the wing and tail models"));
        addSetting(new Setting("wingMode", "Wing Mode", 0, "Off", "On").tip("Show the wing model"));
        addSetting(new Setting("wingModel", "Wing Model", 0, WING_MODEL_MODES).tip("Which wings to wear"));
        addSetting(bool("dragonEnv", "Dragon Environment", 1, "Dragon wings follow where you are: Nether, water or air")
                .visible(() -> CosmeticsManager.isDragonVariant(wingModelId(getSetting("wingModel").asInt()))));
        addSetting(slider("scaleX", "Scale X", 1.0, 0.2, 3.0, 0.05));
        addSetting(slider("scaleY", "Scale Y", 1.0, 0.2, 3.0, 0.05));
        addSetting(slider("scaleZ", "Scale Z", 1.3, 0.2, 3.0, 0.05));
        addSetting(bool("autoAlign", "Auto Align", 1, "Place the wings on the back whatever the scale"));
        addSetting(slider("posX", "Pos X", 0, -1, 1, 0.01).visible(() -> !getSetting("autoAlign").asBoolean()));
        addSetting(slider("posY", "Pos Y", 0, -1, 1, 0.01));
        addSetting(slider("posZ", "Pos Z", -0.05, -1, 1, 0.01));
        addSetting(slider("rotX", "Rot X", 0, -180, 180, 1));
        addSetting(slider("rotY", "Rot Y", 0, -180, 180, 1));
        addSetting(slider("rotZ", "Rot Z", 0, -180, 180, 1));
        // tail
        addSetting(new Setting("tailModel", "Tail Model", 0, TAIL_MODEL_MODES).tip("Which tail to wear"));
        addSetting(bool("tailAutoAlign", "Tail Auto Align", 1, "Place the tail whatever the scale"));
        addSetting(slider("tailScaleX", "Tail Scale X", 1.0, 0.2, 3.0, 0.05));
        addSetting(slider("tailScaleY", "Tail Scale Y", 1.0, 0.2, 3.0, 0.05));
        addSetting(slider("tailScaleZ", "Tail Scale Z", 1.3, 0.2, 3.0, 0.05));
        addSetting(slider("tailPosX", "Tail Pos X", 0, -1, 1, 0.01)
                .visible(() -> getSetting("tailModel").asInt() > 0 && !getSetting("tailAutoAlign").asBoolean()));
        addSetting(slider("tailPosY", "Tail Pos Y", 0, -1, 1, 0.01).visible(() -> getSetting("tailModel").asInt() > 0));
        addSetting(slider("tailPosZ", "Tail Pos Z", -0.05, -1, 1, 0.01));
        // halo
        addSetting(bool("halo", "Halo", 0, "Wear a rotating halo"));
        addSetting(new Setting("haloMode", "Halo Mode", 1, "Off", "On").tip("Show the halo"));
        addSetting(new Setting("haloStyle", "Halo Style", 0, "Classic", "Crown", "Spokes", "Double Ring",
                "Orbit Gems", "Flat Ring").tip("Halo shape"));
        addSetting(slider("haloColor", "Halo Color", 0, 0, 360, 1));
        addSetting(bool("haloGlow", "Halo Glow", 1, "Let the halo glow"));
        addSetting(slider("haloRadius3D", "Halo Radius", 0.5, 0.15, 1.2, 0.05));
        // trail
        addSetting(bool("trail", "Trail", 0, "Leave a particle trail"));
        addSetting(new Setting("trailType", "Trail Type", 0, "Angelic Dust", "Angelic", "Flow").tip("Trail look"));
        addSetting(slider("trailColor", "Trail Color", 0, 0, 360, 1));
        addSetting(slider("trailFlow", "Trail Flow", 1.0, 0, 2, 0.1));
        addSetting(bool("trailMove", "Only Moving", 1, "Trail only while moving"));
        addSetting(slider("trailDense", "Trail Density", 3, 1, 8, 1));
        addSetting(slider("trailLength", "Trail Length", 22, 6, 90, 1));
        addSetting(slider("trailSize", "Trail Size", 1.0, 0.4, 3.0, 0.1));
        addSetting(slider("trailDelay", "Trail Delay", 1, 0, 10, 1));
        addSetting(bool("trailCombat", "Trail In Combat", 1, "Keep the trail while fighting"));
        // jump
        addSetting(bool("jumpFx", "Jump Effect", 0, "Show an effect when you jump"));
        addSetting(new Setting("jumpType", "Jump Type", 0, "Ring", "Burst", "Sparkle").tip("Jump effect look"));
        addSetting(slider("jumpColor", "Jump Color", 0, 0, 360, 1));
        addSetting(slider("jumpDense", "Jump Density", 4, 1, 8, 1));
        addSetting(slider("jumpPower", "Jump Power", 1.0, 0.2, 2.0, 0.1));
        // advanced
        addSetting(slider("scanInterval", "Scan Interval", 3, 1, 30, 0.5).tip("Seconds between cosmetics sync scans"));
        addSetting(slider("scanJitter", "Scan Jitter", 2, 0, 10, 0.5).tip("Random seconds added to each scan interval"));
        addSetting(new Setting("cycleKey", "Loadout Cycle Key", 0, 0, 0, 1, Setting.Type.KEYBIND)
                .tip("Wear the next wardrobe loadout"));
    }

    private static Setting bool(String id, String name, double value, String tip) {
        return new Setting(id, name, value, 0, 1, 1, Setting.Type.BOOLEAN).tip(tip);
    }

    private static Setting slider(String id, String name, double value, double min, double max, double step) {
        return new Setting(id, name, value, min, max, step, Setting.Type.SLIDER);
    }

    @Override
    public void onSettingKeybind(Setting s) {
        if (s != null && "cycleKey".equals(s.id)) Wardrobe.getInstance().cycle();
    }

    @Override
    public void onTick() {
        CosmeticsManager manager = CosmeticsManager.getInstance();
        manager.load();
        manager.tick();
        CosmeticsSync.getInstance().tick();
        if (wingModelId() != null) particleWings.tick();
    }
}
