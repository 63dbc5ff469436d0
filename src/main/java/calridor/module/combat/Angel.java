package calridor.module.combat;

import java.util.HashSet;
import java.util.List;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;

import calridor.CalridorClient;
import calridor.detect.PlayerProfile;
import calridor.detect.ScanManager;
import calridor.module.Category;
import calridor.module.ModuleManager;
import calridor.module.Setting;
import calridor.ui.NotificationRenderer;
import calridor.util.ChatUtil;
import calridor.util.PotionWatch;

public class Angel extends calridor.module.Module {

    @Override protected void initSettings() {
        addSetting(new Setting("showhud","Show HUD",1.0,0,1,1, Setting.Type.BOOLEAN).tip("Show Angel HUD on screen"));
        addSetting(new Setting("abovetarget","Above Target",1.0,0,1,1, Setting.Type.BOOLEAN).tip("Show HUD above target info instead").visible(this::showHudEnabled));
        addSetting(new Setting("x","X",4,0,1920,1, Setting.Type.SLIDER).tip("HUD X position").visible(this::showHudEnabled));
        addSetting(new Setting("y","Y",2,0,1080,1, Setting.Type.SLIDER).tip("HUD Y position").visible(this::showHudEnabled));
        addSetting(new Setting("lasthit","Last Hit",1.0,0,1,1, Setting.Type.BOOLEAN).tip("Force 100% reach chance when both low HP"));
        addSetting(new Setting("adaptive","Adaptive",1.0,0,1,1, Setting.Type.BOOLEAN).tip("Boost combat cheats when loosing a fight"));
        addSetting(new Setting("reach","Adaptive Reach",1.0,0,1,1, Setting.Type.BOOLEAN).tip("Enabled Adaptive Reach").visible(this::isAdaptive));
        addSetting(new Setting("areach","Adaptive Reach Chance",1.0,0,1,1, Setting.Type.BOOLEAN).tip("Boost reach chance by 15%").visible(()-> isAdaptive() && isAdaptiveReach()));
        addSetting(new Setting("breach","Adaptive Reach Range",1.0,0,1,1, Setting.Type.BOOLEAN).tip("Increases reach by 0.05 blocks").visible(()->isAdaptive() && isAdaptiveReach()));
        addSetting(new Setting("backtrack","Adaptive Back Track",1.0,0,1,1, Setting.Type.BOOLEAN).tip("Enabeld Adaptive BackTrack").visible(this::isAdaptive));

        addSetting(new Setting("autodisable","Auto Disable",1.0,0,1,1, Setting.Type.BOOLEAN).tip("Auto-disable combat modules on events"));
        addSetting(new Setting("ondie","On Death",1.0,0,1,1, Setting.Type.BOOLEAN).tip("Disable on player death").visible(()-> getSetting("autodisable").asBoolean()));
        addSetting(new Setting("onkill","On Kill",1.0,0,1,1, Setting.Type.BOOLEAN).tip("Disable on eliminating a player").visible(()-> getSetting("autodisable").asBoolean()));
        addSetting(new Setting("onworld","On World Change",1.0,0,1,1, Setting.Type.BOOLEAN).tip("Disable on world/dimension change").visible(()-> getSetting("autodisable").asBoolean()));
        addSetting(new Setting("ondisconnect","On Disconnect",1.0,0,1,1, Setting.Type.BOOLEAN).tip("Disable on disconnecting from server").visible(()-> getSetting("autodisable").asBoolean()));
        addSetting(new Setting("onteleport","On Teleport",1.0,0,1,1, Setting.Type.BOOLEAN).tip("Disable on teleport (position change > 5 blocks)").visible(()-> getSetting("autodisable").asBoolean()));

        addSetting(new Setting("pnotify","Potion Notifications",0.0,0,1,1, Setting.Type.BOOLEAN).tip("Announce when you or a nearby player drinks a potion"));
        addSetting(new Setting("pwarn","10s Warning",1.0,0,1,1, Setting.Type.BOOLEAN).tip("Warn while an effect has ten seconds left").visible(this::potionNotifyEnabled));
        addSetting(new Setting("pend","End Warning",1.0,0,1,1, Setting.Type.BOOLEAN).tip("Announce when an effect runs out").visible(this::potionNotifyEnabled));
        addSetting(new Setting("pmode","Notify Mode",1.0,"Chat","Notification","Both").tip("Where the messages go: chat, the on-screen toast, or both").visible(this::potionNotifyEnabled));

        addSetting(new Setting("forceghost","Force Ghost",0,0,1,1, Setting.Type.BOOLEAN).tip("Force-disable modules hidden by GhostMode Fake mode"));
    }

    public boolean showHudEnabled() { return (int) getSetting("showhud").value == 1; }

    public boolean isAdaptive() { return (int) getSetting("adaptive").value == 1;}
    public boolean isAdaptiveReach() { return (int) getSetting("reach").value == 1; }
    public boolean isAdaptiveBacktrack() { return (int) getSetting("backtrack").value == 1; }

    public boolean potionNotifyEnabled() { return getSetting("pnotify").asBoolean(); }

    private void disableAutoModules(String reason) {
        var mm = CalridorClient.getInstance().getModuleManager();
        if (mm == null) return;
        for (var name : AUTO_MODULES) {
            var m = mm.getModule(name);
            if (m != null && m.isEnabled()) m.setEnabled(false);
        }
        NotificationRenderer.push("Angel", "Disabled: " + reason, NotificationRenderer.Type.INFO);
    }

    @Override
    public void onAttack(class_1309 target) {
        if (!isEnabled() || !getSetting("autodisable").asBoolean() || !getSetting("onkill").asBoolean()) return;
        if (target instanceof class_1657 && (target.method_29504() || target.method_6032() <= 0.0f))
            disableAutoModules("kill");
    }

    @Override
    public void onEnable() { if (getSetting("forceghost").asBoolean()) applyForceGhost(); }

    @Override
    public void onDisable() {
        if (wasGhostForcing) releaseForceGhost();
        PotionWatch.get().setSink(null);
        PotionWatch.get().clear();
        boostReachMin = 0; boostReachMax = 0; boostChanceMult = 1.0;
    }

    private boolean isHidden(calridor.module.Module m) {
        if (m == this) return false;
        if (m.name.equals("GhostMode") || m.name.equals("ClickGUI") || m.name.equals("StreamerMode")) return false;
        return switch (m.category) {
            case COMBAT, BLATANT -> true;
            case MOVEMENT -> !m.name.equals("Sprint");
            case MISC -> !m.name.equals("Focus");
            case VISUAL, CLIENT -> false;
        };
    }

    private void applyForceGhost() {
        var mm = CalridorClient.getInstance().getModuleManager();
        if (mm == null) return;
        savedEnabled.clear();
        ghostForcedModules.clear();
        for (var m : mm.getModules()) {
            if (!isHidden(m)) continue;
            if (m.isEnabled()) savedEnabled.add(m.name);
            if (!m.isForceDisabled()) {
                m.setForceDisabled(true);
                ghostForcedModules.add(m.name);
            }
        }
        wasGhostForcing = true;
    }

    private void releaseForceGhost() {
        var mm = CalridorClient.getInstance().getModuleManager();
        if (mm == null) return;
        for (var name : ghostForcedModules) {
            var m = mm.getModule(name);
            if (m != null) m.setForceDisabled(false);
        }
        for (var name : savedEnabled) {
            var m = mm.getModule(name);
            if (m != null && !m.isEnabled()) m.toggle();
        }
        ghostForcedModules.clear();
        savedEnabled.clear();
        wasGhostForcing = false;
    }

    @Override
    public void onTick() {
        if (!isEnabled()) return;

        boolean autoDisable = getSetting("autodisable").asBoolean();
        boolean adaptive    = getSetting("adaptive").asBoolean();
        boolean lastHit     = getSetting("lasthit").asBoolean();

        tickPotions();

        boolean flagDriven = false;
        if (autoDisable && getSetting("forceghost").asBoolean() && mc.field_1724 != null) {
            var cd = CalridorClient.getInstance().getModuleManager().getModule("CheatDetector");
            if (cd != null && cd.isEnabled()) {
                flagDriven = true;
                boolean hasFlag = false;
                for (PlayerProfile prof : ScanManager.get().all())
                    if (prof.visible && prof.totalVl("tb.") >= cd.getSetting("tb_flagvl").value) { hasFlag = true; break; }
                var gm = CalridorClient.getInstance().getModuleManager().getModule("GhostMode");
                if (hasFlag && gm != null && !gm.isEnabled()) { gm.setEnabled(true);  if (!wasGhostForcing) applyForceGhost(); }
                else if (!hasFlag && gm != null && gm.isEnabled() && wasGhostForcing) { releaseForceGhost(); gm.setEnabled(false); }
            }
        }

        if (autoDisable && mc.field_1724 != null) {
            if (getSetting("ondisconnect").asBoolean() && mc.method_1562() == null) {
                if (!notifiedDisconnect) { disableAutoModules("disconnect"); notifiedDisconnect = true; }
            } else { notifiedDisconnect = false; }
            if (getSetting("ondie").asBoolean()) {
                boolean hpZero = mc.field_1724.method_6032() <= 0.0f;
                boolean dead   = mc.field_1724.method_29504() || hpZero;
                if (dead && !wasDead) disableAutoModules("death");
                wasDead       = dead;
                wasHealthZero = hpZero;
            }
            if (getSetting("onteleport").asBoolean()) {
                double px = mc.field_1724.method_23317(), pz = mc.field_1724.method_23321();
                if (lastPosX != Double.MAX_VALUE) {
                    double dx = px - lastPosX, dz = pz - lastPosZ;
                    if (dx * dx + dz * dz > 25.0) disableAutoModules("teleport");
                }
                lastPosX = px; lastPosZ = pz;
            }
            if (getSetting("onworld").asBoolean() && mc.field_1687 != null) {
                int w = mc.field_1687.method_27983().toString().hashCode();
                if (lastWorld != 0 && w != lastWorld) disableAutoModules("world change");
                lastWorld = w;
            }
        }

        boolean forceGhost = getSetting("forceghost").asBoolean();
        if (forceGhost && !wasGhostForcing && !flagDriven) applyForceGhost();
        else if (!forceGhost && wasGhostForcing) releaseForceGhost();

        class_1309 target = getClosestTarget();
        if (target == null || mc.field_1724 == null) {
            healthDiff = 0; currentReach = 0; backtrackTicks = 0;
            boostReachMin = 0; boostReachMax = 0; boostChanceMult = 1.0;
            return;
        }

        healthDiff = mc.field_1724.method_6032() - target.method_6032();

        var reach = (Reach) CalridorClient.getInstance().getModuleManager().getModule("Reach");
        currentReach = (reach != null && reach.isEnabled()) ? (float) reach.getSetting("min").value : 0;

        var bt = (Backtrack) CalridorClient.getInstance().getModuleManager().getModule("Backtrack");
        backtrackTicks = (bt != null && bt.isEnabled()) ? bt.getWindowTicks() : 0;

        if (adaptive && healthDiff < -2.0f) {
            if (!wasLosing)
                NotificationRenderer.push("Combat", "Boosting", NotificationRenderer.Type.COMBAT);
            if (isAdaptiveReach()) {
                if ((int) getSetting("areach").value == 1) boostChanceMult = 1.15;
                if ((int) getSetting("breach").value == 1) { boostReachMin = 0.05; boostReachMax = 0.05; }
            }
        } else if (wasLosing) {
            NotificationRenderer.push("Combat", "Reverted", NotificationRenderer.Type.COMBAT);
            boostReachMin = 0; boostReachMax = 0; boostChanceMult = 1.0;
        }
        wasLosing = healthDiff < -2.0f;

        if (lastHit && target != null && mc.field_1724 != null) {
            float myHp = mc.field_1724.method_6032();
            float tHp  = target.method_6032();
            lastHitBoosted = myHp < 1.0f && tHp < 1.0f;
        }
    }

    private void tickPotions() {
        PotionWatch watch = PotionWatch.get();
        if (!potionNotifyEnabled() || mc.field_1724 == null || mc.field_1687 == null) {
            watch.setSink(null);
            watch.clear();
            return;
        }
        watch.setSink(this::onPotionEvent);
        watch.tick(mc.field_1724, mc.field_1687.method_18456(), POTION_RANGE);
    }

    private void onPotionEvent(PotionWatch.Event event) {
        switch (event.kind()) {
            case STARTED -> {
                String name = effectName(event);
                sayPotion(event, event.self() ? "Potion: " + name + " (" + event.secondsLeft() + "s)"
                                              : event.who() + " drank " + name,
                        event.self() ? NotificationRenderer.Type.SUCCESS : NotificationRenderer.Type.COMBAT);
            }
            case WARNING -> {
                if (!getSetting("pwarn").asBoolean()) return;
                String name = effectName(event);
                sayPotion(event, name + " " + (event.self() ? "ends" : "on " + event.who() + " ends")
                        + " in " + event.secondsLeft() + "s", NotificationRenderer.Type.WARNING);
            }
            case ENDED -> {
                if (!getSetting("pend").asBoolean()) return;
                String name = effectName(event);
                sayPotion(event, event.self() ? name + " ended" : event.who() + "'s " + name + " ended",
                        NotificationRenderer.Type.INFO);
            }
        }
    }

    private static String effectName(PotionWatch.Event event) {
        final String[] levels = { "I", "II", "III", "IV", "V" };
        int level = event.amplifier() + 1;
        return level >= 1 && level <= levels.length
                ? event.effect() + " " + levels[level - 1]
                : event.effect() + " " + level;
    }

    private void sayPotion(PotionWatch.Event event, String message, NotificationRenderer.Type type) {
        String mode = getSetting("pmode").getModeName();
        if (mode.equals("Notification") || mode.equals("Both"))
            NotificationRenderer.push("Angel", message, type);
        if (mode.equals("Chat") || mode.equals("Both"))
            ChatUtil.send("§bAngel §8| §" + (event.self() ? "7" : "c") + message);
    }

    private static final double POTION_RANGE = 32.0;

    private float healthDiff;
    private float currentReach;
    private int   backtrackTicks;
    private boolean wasLosing;
    private boolean lastHitBoosted;
    private static double boostReachMin, boostReachMax, boostChanceMult = 1.0;

    public static double getBoostReachMin()  { return boostReachMin; }
    public static double getBoostReachMax()  { return boostReachMax; }
    public static double getBoostChanceMult(){ return boostChanceMult; }
    public static boolean isLastHitActive() {
        if (CalridorClient.getInstance() == null || CalridorClient.getInstance().isDestructed()) return false;
        var cm = (Angel) CalridorClient.getInstance().getModuleManager().getModule("Angel");
        return cm != null && cm.isEnabled() && cm.getSetting("lasthit").asBoolean() && cm.lastHitBoosted;
    }
    public float getHealthDiff()         { return healthDiff; }
    public float getCurrentReach()       { return currentReach; }
    public int   getBacktrackTicks()     { return backtrackTicks; }

    private static final List<String> AUTO_MODULES = List.of(
            "KillAura","TriggerBot","AimAssist","CrystalAura","AutoCrystal",
            "AutoClicker","Criticals","Backtrack","Piercing","Distortion","BasePlace","SilentAura"
    );

    private boolean  wasGhostForcing;
    private boolean  wasDead;
    private boolean  wasHealthZero;
    private boolean  notifiedDisconnect;
    private int      lastWorld;
    private double   lastPosX = Double.MAX_VALUE;
    private double   lastPosZ = Double.MAX_VALUE;
    private HashSet<String> savedEnabled     = new HashSet<>();
    private HashSet<String> ghostForcedModules = new HashSet<>();

    private class_1309 getClosestTarget() {
        if (mc.field_1724 == null || mc.field_1687 == null) return null;
        class_1309 best = null;
        double bestD = Double.MAX_VALUE;
        for (class_1297 e : mc.field_1687.method_18112()) {
            if (!(e instanceof class_1309 le) || le == mc.field_1724 || !le.method_5805()) continue;
            double d = mc.field_1724.method_5739(le);
            if (d < bestD) { bestD = d; best = le; }
        }
        return best;
    }

    public Angel() {
        super("Angel", "Adaptive combat assistance with HUD", Category.COMBAT);
    }
}
