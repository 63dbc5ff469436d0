package calridor.module.client;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_3532;
import net.minecraft.class_3966;

import calridor.CalridorClient;
import calridor.module.Category;
import calridor.module.Setting;
import calridor.module.misc.AntiBot;
import calridor.module.misc.Focus;
import calridor.util.IgnoreManager;

public class Targeting extends calridor.module.Module {

    private static Targeting instance;

    private class_1309 currentTarget;
    private int switchCooldown;
    private int lastCooldownTick = -1;

    private class_1309 cachedTarget;
    private int cachedTargetAge = -1;
    private class_1309 cachedTargetRanged;
    private int cachedTargetRangedAge = -1;
    private double cachedTargetRangedRange;

    public Targeting() {
        super("Targeting", "Central target selection used by all combat modules", Category.CLIENT);
        instance = this;
    }

    public static Targeting get() { return instance; }

    @Override
    protected void initSettings() {
        addSetting(new Setting("range", "Range", 6.0, 1.0, 15.0, 0.5, Setting.Type.SLIDER)
                .tip("Maximum distance to consider targets, in blocks"));
        addSetting(new Setting("fov", "FOV", 180.0, 5.0, 360.0, 5.0, Setting.Type.SLIDER)
                .tip("Only target entities within this many degrees of your view"));
        addSetting(new Setting("priority", "Priority", 0, "Nearest", "Angle", "Health", "Random")
                .tip("How to pick between valid targets"));
        addSetting(new Setting("playersonly", "Players Only", 1.0, 0.0, 1.0, 1.0, Setting.Type.BOOLEAN)
                .tip("Only target players"));
        addSetting(new Setting("ignoreteam", "Ignore Team", 1.0, 0.0, 1.0, 1.0, Setting.Type.BOOLEAN)
                .tip("Ignore players on your team"));
        addSetting(new Setting("cooldown", "Switch Cooldown", 10.0, 0.0, 60.0, 1.0, Setting.Type.SLIDER)
                .tip("Ticks to keep targeting the old target when a new best target appears (0 = switch instantly)"));
        addSetting(new Setting("cooldown_range", "Hold Range", 2.0, 1.0, 4.0, 0.25, Setting.Type.SLIDER)
                .tip("The held target is dropped immediately if it moves beyond this x the range"));
    }

    public class_1309 getTarget() {
        int age = mc.field_1724 != null ? mc.field_1724.field_6012 : -1;
        if (age == cachedTargetAge) return cachedTarget;
        cachedTargetAge = age;
        return cachedTarget = lockTarget(pickTarget(null), null);
    }

    public class_1309 getTarget(double range) {
        int age = mc.field_1724 != null ? mc.field_1724.field_6012 : -1;
        if (age == cachedTargetRangedAge && range == cachedTargetRangedRange) return cachedTargetRanged;
        cachedTargetRangedAge = age;
        cachedTargetRangedRange = range;
        return cachedTargetRanged = lockTarget(pickTarget(range), range);
    }

    public class_1309 getTargetCrosshair(double range) {
        class_1309 cross = crosshairTarget();
        // Free aim: the entity under the crosshair is the target as long as it's in reach —
        // no acquisition holdback, no FOV gate, no switch cooldown
        if (cross != null && mc.field_1724 != null && mc.field_1724.method_5739(cross) <= range) return cross;
        return lockTarget(pickTarget(range), range);
    }

    public class_1657 getTargetPlayer(double range, double minHp, int mode) {
        List<class_1657> players = playerCandidates(range, minHp);
        if (players.isEmpty()) return (class_1657) lockTarget(null, range);
        class_1657 best;
        switch (mode) {
            case 1 -> best = players.stream().min(Comparator.comparingDouble(class_1309::method_6032)).orElse(null);
            case 2 -> {
                class_1657 cross = crosshairPlayer();
                best = cross != null && players.contains(cross) ? cross
                        : players.stream().min(Comparator.comparingDouble(p -> mc.field_1724.method_5739(p))).orElse(null);
            }
            default -> best = players.stream().min(Comparator.comparingDouble(p -> mc.field_1724.method_5739(p))).orElse(null);
        }
        // The shared held target may be a non-player picked by another getter; fall back to the player pick then
        return lockTarget(best, range) instanceof class_1657 locked ? locked : best;
    }

    /** Shared cooldown/hold logic applied to whatever candidate a getter picked */
    private class_1309 lockTarget(class_1309 best, Double overrideRange) {
        if (mc.field_1724 == null || mc.field_1687 == null) {
            currentTarget = null;
            switchCooldown = 0;
            return best;
        }
        double range = overrideRange != null ? overrideRange : getSetting("range").value;
        double holdLimit = range * getSetting("cooldown_range").value;
        int cooldown = (int) getSetting("cooldown").value;
        if (currentTarget == null || best == null || currentTarget.method_5628() == best.method_5628()) {
            // No held target, nothing to pick, or no change: switch instantly and start a fresh cooldown
            currentTarget = best;
            switchCooldown = cooldown;
            return best;
        }
        class_1309 held = currentTarget;
        // The held target only earns a grace period while it stays alive, present and nearby
        boolean heldGone = !held.method_5805() || mc.field_1687.method_8469(held.method_5628()) != held
                || mc.field_1724.method_5739(held) > holdLimit;
        if (heldGone) {
            currentTarget = best;
            switchCooldown = cooldown;
            return best;
        }
        if (best == null) {
            // One decrement per tick regardless of call count
            if (lastCooldownTick != mc.field_1724.field_6012) {
                lastCooldownTick = mc.field_1724.field_6012;
                if (switchCooldown > 0) switchCooldown--;
            }
            return switchCooldown <= 0 ? null : held;
        }
        if (lastCooldownTick != mc.field_1724.field_6012) {
            lastCooldownTick = mc.field_1724.field_6012;
            if (switchCooldown > 0) switchCooldown--;
        }
        if (switchCooldown <= 0) {
            switchCooldown = cooldown;
            currentTarget = best;
            return best;
        }
        return held;
    }

    private class_1309 pickTarget(Double overrideRange) {
        if (mc.field_1724 == null || mc.field_1687 == null) return null;
        double range = overrideRange != null ? overrideRange : getSetting("range").value;
        double fov = getSetting("fov").value;
        boolean players = getSetting("playersonly").asBoolean();
        boolean ignoreTeam = getSetting("ignoreteam").asBoolean();
        int priority = (int) getSetting("priority").value;
        AntiBot ab = getAntiBot();

        List<class_1309> candidates = new ArrayList<>();
        for (class_1297 e : mc.field_1687.method_18112()) {
            if (!(e instanceof class_1309 le)) continue;
            if (le == mc.field_1724 || !le.method_5805()) continue;
            if (players && !(le instanceof class_1657)) continue;
            if (le instanceof class_1657 p && ignoreTeam && mc.field_1724.method_5722(p)) continue;
            if (le instanceof class_1657 p && IgnoreManager.isIgnored(p)) continue;
            // Skip entities AntiBot rejects while it is enabled
            if (ab != null && ab.isEnabled() && !ab.isTargetValid(le)) continue;
            if (Focus.isEntityHidden(e)) continue;
            if (mc.field_1724.method_5739(le) > range) continue;
            if (fov < 360 && angleTo(le) > fov / 2) continue;
            candidates.add(le);
        }
        if (candidates.isEmpty()) return null;

        return switch (priority) {
            case 1 -> candidates.stream().min(Comparator.comparingDouble(this::angleTo)).orElse(null);
            case 2 -> candidates.stream().min(Comparator.comparingDouble(l -> l.method_6032() + l.method_5739(mc.field_1724) * 0.01)).orElse(null);
            case 3 -> candidates.get((int) (Math.random() * candidates.size()));
            default -> candidates.stream().min(Comparator.comparingDouble(l -> l.method_5739(mc.field_1724))).orElse(null);
        };
    }

    /** Players in range that pass the team, ignore-list and minimum health filters. */
    private List<class_1657> playerCandidates(double range, double minHp) {
        List<class_1657> players = new ArrayList<>();
        if (mc.field_1724 == null || mc.field_1687 == null) return players;
        boolean ignoreTeam = getSetting("ignoreteam").asBoolean();
        for (class_1297 e : mc.field_1687.method_18112()) {
            if (!(e instanceof class_1657 p) || p == mc.field_1724) continue;
            if (!p.method_5805()) continue;
            if (ignoreTeam && mc.field_1724.method_5722(p)) continue;
            if (IgnoreManager.isIgnored(p)) continue;
            if (mc.field_1724.method_5739(p) > range) continue;
            if (p.method_6032() <= minHp) continue;
            players.add(p);
        }
        return players;
    }

    private double angleTo(class_1309 target) {
        if (mc.field_1724 == null) return 0;
        class_243 look = mc.field_1724.method_5828(1.0f);
        class_243 to = target.method_33571().method_1020(mc.field_1724.method_33571()).method_1029();
        double dot = class_3532.method_15350(look.method_1026(to), -1.0, 1.0);
        return Math.toDegrees(Math.acos(dot));
    }

    private class_1309 crosshairTarget() {
        if (mc.field_1724 != null && mc.field_1765 instanceof class_3966 eh
                && eh.method_17783() == class_239.class_240.field_1331) {
            class_1297 e = eh.method_17782();
            if (e instanceof class_1309 le && le.method_5805() && le != mc.field_1724) return le;
        }
        return null;
    }

    private class_1657 crosshairPlayer() {
        class_1309 le = crosshairTarget();
        return le instanceof class_1657 p ? p : null;
    }

    private AntiBot getAntiBot() {
        return (AntiBot) CalridorClient.getInstance().getModuleManager().getModule("AntiBot");
    }
}
