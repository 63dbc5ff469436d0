package calridor.module;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_2596;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3965;

import calridor.CalridorClient;
import calridor.config.ConfigManager;
import calridor.module.client.Games;
import calridor.module.client.IRC;
import calridor.module.client.Music;
import calridor.module.client.SVClip;
import calridor.module.client.ServerBridge;
import calridor.module.client.Social;
import calridor.module.client.Targeting;
import calridor.module.client.Toys;
import calridor.module.client.Transactions;
import calridor.module.combat.AimAssist;
import calridor.module.combat.Angel;
import calridor.module.combat.AutoClicker;
import calridor.module.combat.AutoCrystal;
import calridor.module.combat.AutoMace;
import calridor.module.combat.AutoPot;
import calridor.module.combat.AutoShieldBreaker;
import calridor.module.combat.AutoWeb;
import calridor.module.combat.Backtrack;
import calridor.module.combat.BasePlace;
import calridor.module.combat.Criticals;
import calridor.module.combat.CrystalAura;
import calridor.module.combat.CrystalOptimizer;
import calridor.module.combat.Displace;
import calridor.module.combat.Distortion;
import calridor.module.combat.KillAura;
import calridor.module.combat.MaceAssist;
import calridor.module.combat.NoMissDelay;
import calridor.module.combat.Piercing;
import calridor.module.combat.Reach;
import calridor.module.combat.SilentAura;
import calridor.module.combat.SwapAssist;
import calridor.module.combat.TriggerBot;
import calridor.module.misc.AdminReveal;
import calridor.module.misc.AimRecorder;
import calridor.module.misc.AntiBot;
import calridor.module.misc.AntiGUI;
import calridor.module.misc.AntiPack;
import calridor.module.misc.AutoChatGame;
import calridor.module.misc.AutoSelect;
import calridor.module.misc.AutoShield;
import calridor.module.misc.AutoTotem;
import calridor.module.misc.CheatDetectorMod;
import calridor.module.misc.ChestStealer;
import calridor.module.misc.ElytraSwap;
import calridor.module.misc.Focus;
import calridor.module.misc.GhostMode;
import calridor.module.misc.InventoryManager;
import calridor.module.misc.MentionPing;
import calridor.module.misc.Performance;
import calridor.module.misc.PvPStats;
import calridor.module.misc.SelfDestruct;
import calridor.module.misc.SpinBot;
import calridor.module.misc.StreamerMode;
import calridor.module.misc.TimeChanger;
import calridor.module.movement.Bhop;
import calridor.module.movement.BoatFly;
import calridor.module.movement.ClutchAssist;
import calridor.module.movement.Dive;
import calridor.module.movement.FakeLag;
import calridor.module.movement.FastBridge;
import calridor.module.movement.Fly;
import calridor.module.movement.FreeCam;
import calridor.module.movement.FreeLook;
import calridor.module.movement.JumpFix;
import calridor.module.movement.NoSlow;
import calridor.module.movement.SnapTap;
import calridor.module.movement.Sprint;
import calridor.module.movement.Step;
import calridor.module.movement.Velocity;
import calridor.module.movement.WTap;
import calridor.module.visual.Ambiance;
import calridor.module.visual.ArrayListMod;
import calridor.module.visual.ClickGUI;
import calridor.module.visual.Cosmetics;
import calridor.module.visual.CrosshairMod;
import calridor.module.visual.Culling;
import calridor.module.visual.DamageWarning;
import calridor.module.visual.ESP;
import calridor.module.visual.FpsMod;
import calridor.module.visual.Fullbright;
import calridor.module.visual.InspectAnim;
import calridor.module.visual.KeystrokesMod;
import calridor.module.visual.NoRender;
import calridor.module.visual.Notifications;
import calridor.module.visual.PredictionBox;
import calridor.module.visual.RenderFeatures;
import calridor.module.visual.Stretch;
import calridor.module.visual.TargetInfoMod;
import calridor.module.visual.TotemAnimation;
import calridor.module.visual.Trails;
import calridor.module.visual.Trajectories;
import calridor.module.visual.ViewModel;
import calridor.module.visual.Visuals;
import calridor.render.RenderContext3D;

public class ModuleManager {
    private final List<Module> modules = new ArrayList<>();

    /** Case-insensitive lookup, keyed by lowercase name */
    private final Map<String, Module> moduleCache = new HashMap<>();

    /** Case-sensitive exact name lookup */
    private final Map<String, Module> exactCache = new HashMap<>();

    // Enabled modules only; events iterate this instead of the full module list.
    private final List<Module> enabledModules = new ArrayList<>();
    private List<Module> enabledSnapshotCache;

    private final Set<Module> render3DModules = new HashSet<>();

    private int enabled3DCount;

    private static ModuleManager INSTANCE;

    public ModuleManager() {
        INSTANCE = this;

        autoEnableDevMode();

        addMod(new AdminReveal());
        addMod(new AimAssist());
        addMod(new AimRecorder());
        addMod(new Ambiance());
        addMod(new AntiBot());
        addMod(new AntiGUI());
        addMod(new AntiPack());
        addMod(new ArrayListMod());
        addMod(new AutoShield());
        addMod(new AutoClicker());
        addMod(new AutoCrystal());
        addMod(new AutoChatGame());
        addMod(new AutoMace());
        addMod(new AutoPot());
        addMod(new AutoSelect());
        addMod(new AutoShieldBreaker());
        addMod(new AutoTotem());
        addMod(new AutoWeb());
        addMod(new Backtrack());
        addMod(new BasePlace());
        addMod(new Bhop());
        addMod(new BoatFly());
        addMod(new ChestStealer());

        addMod(new ClickGUI());
        addMod(new ClutchAssist());
        addMod(new Angel());
        addMod(new CheatDetectorMod());
        addMod(new Cosmetics());
        addMod(new Criticals());
        addMod(new CrosshairMod());
        addMod(new CrystalAura());
        addMod(new CrystalOptimizer());
        addMod(new Culling());
        addMod(new Distortion());
        addMod(new ElytraSwap());
        addMod(new ESP());
        addMod(new Fly());
        addMod(new Dive());
        addMod(new Focus());
        addMod(new FpsMod());
        addMod(new FreeCam());
        addMod(new FreeLook());
        addMod(new Fullbright());
        addMod(new Games());
        addMod(new GhostMode());
        addMod(new InventoryManager());
        addMod(new InspectAnim());
        addMod(new IRC());
        addMod(new KeystrokesMod());
        addMod(new KillAura());
        addMod(new Displace());
        addMod(new MaceAssist());
        addMod(new MentionPing());
        addMod(new Music());

        addMod(new NoMissDelay());
        addMod(new NoRender());
        addMod(new NoSlow());
        addMod(new Performance());
        addMod(new Notifications());
        addMod(new Piercing());
        addMod(new PredictionBox());
        addMod(new PvPStats());
        addMod(new Reach());
        addMod(new RenderFeatures());
        addMod(new SilentAura());
        addMod(new SwapAssist());
        addMod(new SnapTap());
        addMod(new SpinBot());
        addMod(new Sprint());
        addMod(new Step());
        addMod(new Stretch());
        addMod(new JumpFix());
        addMod(new StreamerMode());
        addMod(new Social());
        addMod(new SVClip());
        addMod(new Targeting());
        addMod(new TargetInfoMod());
        addMod(new TimeChanger());
        addMod(new Trails());
        addMod(new Trajectories());
        addMod(new Toys());
        addMod(new Transactions());
        addMod(new TriggerBot());
        addMod(new Velocity());

        addMod(new FakeLag());
        addMod(new FastBridge());
        addMod(new ViewModel());
        addMod(new Visuals());
        addMod(new DamageWarning());
        addMod(new TotemAnimation());
        addMod(new WTap());
        getModule("Keystrokes").setEnabled(true);
        getModule("TargetInfo").setEnabled(true);
        getModule("FPS").setEnabled(true);
        getModule("ArrayList").setEnabled(true);
        getModule("Performance").setEnabled(true);

        addMod(new SelfDestruct());
        addMod(new ServerBridge());
    }

    private static void autoEnableDevMode() {
        try {
            var mc = class_310.method_1551();
            if (mc == null) return;
            var session = mc.method_1548();
            if (session == null) return;
            String username = session.method_1676();
            if (username != null && (username.equalsIgnoreCase("dev_user_one") || username.equalsIgnoreCase("dev_user_two"))) {
                Module.setDeveloperMode(true);
            }
        } catch (Throwable ignored) {}
    }

    public static void onModuleStateChanged(Module m, boolean enabled) {
        ModuleManager inst = INSTANCE;
        if (inst == null) return;

        boolean wasEnabled = inst.enabledModules.contains(m);
        inst.enabledModules.remove(m);
        if (enabled) {
            inst.enabledModules.add(m);
        }

        if (inst.render3DModules.contains(m) && wasEnabled != enabled) {
            inst.enabled3DCount += enabled ? 1 : -1;
            if (inst.enabled3DCount < 0) inst.enabled3DCount = 0;
        }

        inst.enabledSnapshotCache = null;
    }

    /** Lightweight check — avoids building the full snapshot list. */
    public boolean hasEnabled3DRenderer() {
        return enabled3DCount > 0;
    }

    private List<Module> enabledSnapshot() {
        if (enabledSnapshotCache == null) {
            enabledSnapshotCache = new ArrayList<>(enabledModules);
        }
        return enabledSnapshotCache;
    }

    private static boolean isScreenOpen() {
        return class_310.method_1551().field_1755 != null;
    }

    private static boolean isGuiBlocked(Module m) {
        return isScreenOpen() && !m.worksInGui();
    }

    private void addMod(Module m) {
        modules.add(m);
        moduleCache.put(m.name.toLowerCase(), m);
        exactCache.put(m.name, m);
        try {
            if (m.getClass().getMethod("onRender3D", RenderContext3D.class)
                    .getDeclaringClass() != Module.class) {
                render3DModules.add(m);
            }
        } catch (NoSuchMethodException ignored) {}
    }

    public void onTick() {

        for (Module m : enabledSnapshot()) {
            if (isGuiBlocked(m)) continue;
            m.onTick();
        }
    }

    public void onKeyboardTick() {
        for (Module m : enabledSnapshot()) {
            if (isGuiBlocked(m)) continue;
            m.onKeyboardTick();
        }
    }

    public void onPreMotion() {

        for (Module m : enabledSnapshot()) {
            if (isGuiBlocked(m)) continue;
            m.onPreMotion();
        }

        if (isScreenOpen()) {
            AimAssist aa = (AimAssist) getModule("AimAssist");
            if (aa != null) aa.applySilentRotationPre();
        }
    }

    public void onPostMotion() {

        for (Module m : enabledSnapshot()) {
            if (isGuiBlocked(m)) continue;
            m.onPostMotion();
        }

        if (isScreenOpen()) {
            AimAssist aa = (AimAssist) getModule("AimAssist");
            if (aa != null) aa.applySilentRotationPost();
        }
    }

    /**
     * Dispatches the canceling pre-attack hook. Returns true if any enabled module
     * consumed the attack.
     */
    public boolean onAttackEntityPre(class_1297 target) {
        for (Module m : enabledSnapshot()) {
            if (isGuiBlocked(m)) continue;
            if (m.onAttackEntityPre(target)) return true;
        }
        return false;
    }

    /**
     * Dispatches the canceling pre-block-interact hook. Returns true if any enabled
     * module consumed the interaction.
     */
    public boolean onInteractBlockPre(class_3965 hitResult, class_1268 hand) {
        for (Module m : enabledSnapshot()) {
            if (isGuiBlocked(m)) continue;
            if (m.onInteractBlockPre(hitResult, hand)) return true;
        }
        return false;
    }

    public void onAttackEntity(class_1309 target) {
        for (Module m : enabledSnapshot()) {
            if (isGuiBlocked(m)) continue;
            m.onAttack(target);
            m.onAttackEntity(target);
        }
    }

    /** Generic attack dispatch for any entity. */
    public void onAttackAnyEntity(class_1297 target) {
        for (Module m : enabledSnapshot()) {
            if (isGuiBlocked(m)) continue;
            m.onAttackEntity(target);
        }
    }

    /**
     * Returns true if any module consumed the scroll event.
     */
    public boolean onMouseScroll(double vertical, double horizontal) {
        boolean consumed = false;
        for (Module m : enabledSnapshot()) {
            if (m.onMouseScroll(vertical, horizontal)) consumed = true;
        }
        return consumed;
    }

    public void onRender3D(RenderContext3D ctx) {
        for (Module m : enabledSnapshot()) {
            m.onRender3D(ctx);
        }
    }

    public void onRender2D(class_332 ctx) {
        for (Module m : enabledSnapshot()) {
            m.onRender2D(ctx);
        }
    }

    public boolean onPacketSend(class_2596<?> packet) {
        for (Module m : enabledSnapshot()) {
            if (isGuiBlocked(m)) continue;
            if (m.onPacketSend(packet)) return true;
        }
        return false;
    }

    public boolean onPacketReceive(class_2596<?> packet) {
        for (Module m : enabledSnapshot()) {
            if (m.onPacketReceive(packet)) return true;
        }
        return false;
    }


    public List<Module> getModules() {
        return modules;
    }

    public List<Module> getModules(Category category) {
        return modules.stream()
                .filter(m -> m.category == category)
                .collect(Collectors.toList());
    }

    public List<Module> getEnabledModules() {
        return Collections.unmodifiableList(enabledModules);
    }

    public Module getModule(String name) {

        Module m = exactCache.get(name);
        if (m != null) return m;

        return moduleCache.get(name.toLowerCase());
    }

    public void disableAll() {
        for (Module m : modules) {
            if (m.isEnabled()) m.setEnabled(false);
        }
    }

    public void applyForceDisabled() {
        ConfigManager cm = CalridorClient.getInstance().getConfigManager();
        Set<String> cats = cm.getForceDisabledCategories();
        for (Module m : modules) {
            boolean shouldDisable = false;
            for (String cat : cats) {
                if (m.category.displayName.equalsIgnoreCase(cat)
                        || m.category.name().equalsIgnoreCase(cat)) {
                    shouldDisable = true;
                    break;
                }
            }
            if (shouldDisable) {
                m.setForceDisabled(true);
                if (m.isEnabled()) m.setEnabled(false);
            } else {
                m.setForceDisabled(false);
            }
        }
    }

}
