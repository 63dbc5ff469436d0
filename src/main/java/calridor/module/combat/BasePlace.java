package calridor.module.combat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_12180;
import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1511;
import net.minecraft.class_1657;
import net.minecraft.class_1802;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_3532;
import net.minecraft.class_3965;

import calridor.module.Category;
import calridor.module.Module;
import calridor.module.Setting;
import calridor.module.client.Targeting;
import calridor.render.RenderContext3D;
import calridor.ui.clickgui.Theme;
import calridor.util.DamageManager;
import calridor.util.RotationManager;

public class BasePlace extends Module {

    private List<ScoredPos> scoredSpots = new ArrayList<>();
    
    private int placeCooldown;
    private int updateTimer;

    private class_2338 pendingPlacePos;
    private int pendingPlaceTicks;
    private int pendingObsidianSlot = -1;
    private int pendingPrevSlot = -1;
    private boolean pendingSwitched;
    private class_2338 pendingPlaceAgainst;
    private class_2350 pendingPlaceSide;
    private class_243 pendingHitPos;
    private int pendingAimStage;
    private class_243 pendingAimTarget;
    private float pendingAimRemaining = Float.MAX_VALUE;
    private float pendingAimYaw, pendingAimPitch;
    private float silentSavedYaw, silentSavedPitch;
    private boolean silentActive;
    private boolean aimTargetsRegistered;

    private static class ScoredPos {
        final class_2338 pos;
        final double enemyDamage;
        final double selfDamage;
        final double score;

        ScoredPos(class_2338 pos, double enemyDmg, double selfDmg) {
            this.pos = pos;
            this.enemyDamage = enemyDmg;
            this.selfDamage = selfDmg;
            this.score = enemyDmg - selfDmg * 1.5;
        }
    }

    public BasePlace() {
        super("BasePlace", "Highlights and places obsidian for crystal PvP", Category.COMBAT);
    }

    @Override
    protected void initSettings() {
        addSetting(new Setting("range", "Range", 5.0, 2.0, 8.0, 0.5, Setting.Type.SLIDER)
                .tip("Scan radius around target"));
        addSetting(new Setting("updatetime", "Update Time", 5.0, 0.0, 40.0, 1.0, Setting.Type.SLIDER)
                .tip("Only re-check placement spots every x ticks (0 = every tick)"));
        addSetting(new Setting("maxspots", "Max Spots", 3.0, 1.0, 8.0, 1.0, Setting.Type.SLIDER)
                .tip("Max placement spots to show/use"));

        addSetting(new Setting("autoplace", "Auto Place", 1.0, 0.0, 1.0, 1.0, Setting.Type.BOOLEAN)
                .tip("Auto-place obsidian when aiming at a valid spot"));
        addSetting(new Setting("placedelay", "Place Delay", 2.0, 1.0, 10.0, 1.0, Setting.Type.SLIDER)
                .tip("Ticks between placements")
                .visible(() -> getSetting("autoplace").asBoolean()));
        addSetting(new Setting("aimrequired", "Aim Required", 1.0, 0.0, 1.0, 1.0, Setting.Type.BOOLEAN)
                .tip("Must be looking at the spot to place")
                .visible(() -> getSetting("autoplace").asBoolean()));

        addSetting(new Setting("highlight", "Highlight", 1.0, 0.0, 1.0, 1.0, Setting.Type.BOOLEAN)
                .tip("Show valid placement spots with boxes"));

        addSetting(new Setting("antisuicide", "Anti Suicide", 1.0, 0.0, 1.0, 1.0, Setting.Type.BOOLEAN)
                .tip("Avoid spots where the crystal would heavily damage you"));
        addSetting(new Setting("maxselfdmg", "Max Self DMG", 8.0, 2.0, 20.0, 1.0, Setting.Type.SLIDER)
                .tip("Max self damage to accept")
                .visible(() -> getSetting("antisuicide").asBoolean()));
        addSetting(new Setting("mincrystaldmg", "Min Crystal DMG", 4.0, 0.0, 20.0, 1.0, Setting.Type.SLIDER)
                .tip("Min crystal damage to enemy for this spot to be valid"));
        addSetting(new Setting("minscore", "Min Score", 0.0, 0.0, 20.0, 1.0, Setting.Type.SLIDER)
                .tip("Minimum score (enemyDmg - selfDmg*1.5) for a spot"));
        addSetting(new Setting("predict", "Predict", 1.0, 0.0, 1.0, 1.0, Setting.Type.BOOLEAN)
                .tip("Predict target movement when calculating damage"));

        addSetting(new Setting("obsidianbonus", "Obsidian Bonus", 0.0, 0.0, 20.0, 1.0, Setting.Type.SLIDER)
                .tip("Extra damage bonus when evaluating obsidian placement spots"));

        addSetting(new Setting("targetmode", "Target Mode", 0.0, "Closest", "Crosshair")
                .tip("Which player to target"));

        addSetting(new Setting("aimassist", "Aim Assist", 0.0, 0.0, 1.0, 1.0, Setting.Type.BOOLEAN)
                .tip("Register placement spots as AimAssist targets (recommended for Magnetic mode)"));

        addSetting(new Setting("switchback", "Switch Back", 1.0, 0.0, 1.0, 1.0, Setting.Type.BOOLEAN)
                .tip("Switch back to previous slot after placing"));
    }

    @Override
    public void onEnable() {
        scoredSpots.clear();
        updateTimer = 0;
        pendingPlacePos = null;
        pendingPlaceTicks = 0;
        pendingObsidianSlot = -1;
        pendingSwitched = false;
        pendingPlaceAgainst = null;
        pendingPlaceSide = null;
        pendingHitPos = null;
        pendingAimStage = 0;
        pendingAimTarget = null;
        pendingAimRemaining = Float.MAX_VALUE;
        silentActive = false;
    }

    @Override
    public void onDisable() {
        pendingPlacePos = null;
        pendingPlaceTicks = 0;
        pendingPlaceAgainst = null;
        pendingPlaceSide = null;
        pendingHitPos = null;
        pendingAimStage = 0;
        pendingAimTarget = null;
        if (silentActive && mc.field_1724 != null) {
            mc.field_1724.method_36456(silentSavedYaw);
            mc.field_1724.method_36457(silentSavedPitch);
        }
        silentActive = false;
        clearAimTargets();
        if (pendingSwitched && mc.field_1724 != null && pendingPrevSlot != -1) {
            mc.field_1724.method_31548().method_61496(pendingPrevSlot);
        }
        pendingSwitched = false;
    }

    @Override
    public void onTick() {
        if (mc.field_1724 == null || mc.field_1687 == null) {
            return;
        }

        if (placeCooldown > 0) {
            placeCooldown--;
        }

        if (pendingPlacePos != null) {
            pendingPlaceTicks++;

            AimAssist aim = AimAssist.getInstance();
            float[] remaining = new float[]{Float.MAX_VALUE};
            float[] rots = aim != null
                    ? aim.humanizedAngles(pendingAimTarget, aim.getSetting("speed").asFloat(), remaining)
                    : RotationManager.getRotations(pendingAimTarget);
            pendingAimRemaining = remaining[0];
            pendingAimYaw = rots[0];
            pendingAimPitch = class_3532.method_15363(rots[1], -89.5f, 89.5f);

            // Once aimed at the block, switch the aim target to the face hit position
            if (pendingAimStage == 0 && pendingAimRemaining <= 1.5f && pendingHitPos != null) {
                pendingAimStage = 1;
                pendingAimTarget = pendingHitPos;
                pendingAimRemaining = Float.MAX_VALUE;
            }

            // Force placement if aiming takes too long
            if (pendingPlaceTicks > 20) {
                pendingAimStage = 1;
                pendingAimRemaining = 0;
            }
            return;
        }

        if (updateTimer > 0) {
            updateTimer--;
        }
        boolean shouldScan = updateTimer <= 0;
        if (shouldScan) {
            updateTimer = (int) getSetting("updatetime").value;
        }

        class_1657 target = findTarget();
        if (target == null) {
            scoredSpots.clear();
            clearAimTargets();
            return;
        }

        if (shouldScan) {
            List<class_2338> spots = findPlaceSpots(target);
            scoredSpots = scoreSpots(spots, target);

            double minDmg = getSetting("mincrystaldmg").value;
            scoredSpots.removeIf(s -> s.enemyDamage < minDmg);
            double minScore = getSetting("minscore").value;
            scoredSpots.removeIf(s -> s.score < minScore);
            if (getSetting("antisuicide").asBoolean()) {
                double maxSelf = getSetting("maxselfdmg").value;
                scoredSpots.removeIf(s -> s.selfDamage > maxSelf);
            }

            scoredSpots.sort((a, b) -> Double.compare(b.score, a.score));
            int maxSpots = (int) getSetting("maxspots").value;
            if (scoredSpots.size() > maxSpots) {
                scoredSpots = new ArrayList<>(scoredSpots.subList(0, maxSpots));
            }

            if (getSetting("aimassist").asBoolean()) {
                AimAssist.clearCustomTargets();
                for (ScoredPos s : scoredSpots) {
                    AimAssist.addCustomTarget(new class_243(
                            s.pos.method_10263() + 0.5, s.pos.method_10264() + 0.5, s.pos.method_10260() + 0.5));
                }
                aimTargetsRegistered = true;
            } else {
                clearAimTargets();
            }
        }

        if (getSetting("autoplace").asBoolean()
                && mc.field_1690.field_1904.method_1434() && placeCooldown <= 0 && pendingPlacePos == null) {
            ScoredPos best = getBestSpot();
            if (best != null) {
                if (!getSetting("aimrequired").asBoolean() || isAimingAt(best.pos)) {
                    queuePlaceObsidian(best.pos);
                    placeCooldown = (int) getSetting("placedelay").value;
                }
            }
        }
    }

    @Override
    public void onPreMotion() {
        if (mc.field_1724 == null || mc.field_1761 == null) {
            return;
        }
        if (pendingPlacePos != null && pendingAimRemaining <= 1.5f) {
            silentSavedYaw = mc.field_1724.method_36454();
            silentSavedPitch = mc.field_1724.method_36455();
            mc.field_1724.method_36456(pendingAimYaw);
            mc.field_1724.method_36457(pendingAimPitch);
            silentActive = true;
        }
        if (pendingPlacePos != null && pendingAimStage >= 1 && pendingPlaceTicks >= 1
                && pendingAimRemaining <= 1.5f) {
            doPlaceObsidian(pendingPlacePos);
            pendingPlacePos = null;
            pendingPlaceTicks = 0;
            pendingAimTarget = null;
            pendingAimRemaining = Float.MAX_VALUE;
            pendingAimStage = 0;
            pendingPlaceAgainst = null;
            pendingPlaceSide = null;
            pendingHitPos = null;
        }
    }

    @Override
    public void onPostMotion() {
        if (mc.field_1724 == null) {
            return;
        }
        if (silentActive) {
            mc.field_1724.method_36456(silentSavedYaw);
            mc.field_1724.method_36457(silentSavedPitch);
            silentActive = false;
        }
    }

    @Override
    public void onRender3D(RenderContext3D ctx) {
        if (!getSetting("highlight").asBoolean() || scoredSpots.isEmpty()) {
            return;
        }

        for (ScoredPos s : scoredSpots) {
            int color = s.selfDamage > (getSetting("antisuicide").asBoolean()
                    ? getSetting("maxselfdmg").value : 20.0)
                    ? 0x44FF4444 : 0x4444FF44;
            class_238 box = new class_238(s.pos.method_10263(), s.pos.method_10264(), s.pos.method_10260(),
                    s.pos.method_10263() + 1, s.pos.method_10264() + 1, s.pos.method_10260() + 1);
            class_12180.method_75541(box, Theme.accentBox(0.5f));
        }
    }

    private List<ScoredPos> scoreSpots(List<class_2338> spots, class_1657 target) {
        List<ScoredPos> scored = new ArrayList<>();
        boolean predict = getSetting("predict").asBoolean();

        for (class_2338 pos : spots) {
            class_243 crystalCenter = new class_243(pos.method_10263() + 0.5, pos.method_10264() + 1.0,
                    pos.method_10260() + 0.5);
            double enemyDmg = DamageManager.crystalDamage(target, crystalCenter, predict, null, false);
            double selfDmg = DamageManager.crystalDamage(mc.field_1724, crystalCenter);
            scored.add(new ScoredPos(pos, enemyDmg, selfDmg));
        }

        return scored;
    }

    private List<class_2338> findPlaceSpots(class_1657 target) {
        double range = getSetting("range").value;
        class_2338 targetPos = target.method_24515();
        double rangeSq = range * range;
        int minY = targetPos.method_10264() - 4;
        int maxY = targetPos.method_10264() + 1;

        List<class_2338> spots = new ArrayList<>();
        int r = (int) Math.ceil(range);

        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                for (int dy = minY; dy <= maxY; dy++) {
                    class_2338 pos = new class_2338(targetPos.method_10263() + dx, dy, targetPos.method_10260() + dz);
                    if (targetPos.method_10262(pos) > rangeSq) {
                        continue;
                    }
                    assert mc.field_1724 != null;
                    if (mc.field_1724.method_24515().method_10262(pos) > rangeSq) {
                        continue;
                    }
                    if (isValidPlacePos(pos)) {
                        spots.add(pos);
                    }
                }
            }
        }

        return spots;
    }

    private boolean isValidPlacePos(class_2338 pos) {
        if (mc.field_1687 == null) {
            return false;
        }
        if (!mc.field_1687.method_8320(pos).method_26215()) {
            return false;
        }
        if (!mc.field_1687.method_8320(pos.method_10084()).method_26215()) {
            return false;
        }
        if (!mc.field_1687.method_8320(pos.method_10084().method_10084()).method_26215()) {
            return false;
        }

        class_2338 below = pos.method_10074();
        class_2680 belowState = mc.field_1687.method_8320(below);
        if (belowState.method_26215()) {
            return false;
        }
        if (!belowState.method_26234(mc.field_1687, below)) {
            return false;
        }

        if (hasBlockingEntity(new class_238(pos.method_10263(), pos.method_10264(), pos.method_10260(),
                pos.method_10263() + 1, pos.method_10264() + 1, pos.method_10260() + 1))) {
            return false;
        }
        if (hasBlockingEntity(new class_238(pos.method_10263(), pos.method_10264() + 1, pos.method_10260(),
                pos.method_10263() + 1, pos.method_10264() + 3, pos.method_10260() + 1))) {
            return false;
        }

        return true;
    }

    private boolean hasBlockingEntity(class_238 box) {
        if (mc.field_1687 == null) {
            return false;
        }
        List<class_1297> entities = mc.field_1687.method_8335(null, box);
        for (class_1297 e : entities) {
            if (e instanceof class_1511) {
                return true;
            }
            if (e instanceof class_1309 && (!(e instanceof class_1657) || e != mc.field_1724)) {
                return true;
            }
        }
        return false;
    }

    private ScoredPos getBestSpot() {
        if (scoredSpots.isEmpty()) {
            return null;
        }
        double bonus = getSetting("obsidianbonus").value;
        if (bonus <= 0) {
            return scoredSpots.get(0);
        }

        ScoredPos best = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        for (ScoredPos s : scoredSpots) {
            double adjusted = s.enemyDamage + bonus - s.selfDamage * 1.5;
            if (adjusted > bestScore) {
                bestScore = adjusted;
                best = s;
            }
        }
        return best;
    }

    private boolean isAimingAt(class_2338 pos) {
        if (mc.field_1724 == null || mc.field_1687 == null) {
            return false;
        }

        class_243 eye = mc.field_1724.method_5836(1.0f);
        class_243 rot = mc.field_1724.method_5828(1.0f);
        double reach = 5.0;
        class_243 end = eye.method_1019(rot.method_1021(reach));

        class_238 targetBox = new class_238(pos).method_1014(0.1);
        return targetBox.method_992(eye, end).isPresent();
    }

    private class_1657 findTarget() {
        double range = getSetting("range").value + 3.0;
        int mode = (int) getSetting("targetmode").value;
        class_1309 t = mode == 1
                ? Targeting.get().getTargetCrosshair(range)
                : Targeting.get().getTarget(range);
        return t instanceof class_1657 p ? p : null;
    }

    private void queuePlaceObsidian(class_2338 pos) {
        pendingObsidianSlot = findObsidianSlot();
        if (pendingObsidianSlot == -1) {
            return;
        }

        class_3965 placeHit = findPlaceFace(pos);
        if (placeHit == null) {
            return;
        }
        pendingPlaceAgainst = placeHit.method_17777();
        pendingPlaceSide = placeHit.method_17780();
        pendingHitPos = placeHit.method_17784();

        pendingPrevSlot = mc.field_1724.method_31548().method_67532();
        pendingSwitched = false;
        pendingPlacePos = pos;
        pendingPlaceTicks = 0;
        pendingAimTarget = new class_243(pos.method_10263() + 0.5, pos.method_10264() + 0.5, pos.method_10260() + 0.5);
        pendingAimStage = 0;
        pendingAimRemaining = Float.MAX_VALUE;
    }

    private class_3965 findPlaceFace(class_2338 pos) {
        if (mc.field_1687 == null) {
            return null;
        }
        class_2338 floor = pos.method_10074();
        class_2680 floorState = mc.field_1687.method_8320(floor);
        if (!floorState.method_26215() && !floorState.method_45474()) {
            class_243 hit = new class_243(floor.method_10263() + 0.5, floor.method_10264() + 1.0,
                    floor.method_10260() + 0.5);
            return new class_3965(hit, class_2350.field_11036, floor, false);
        }

        class_2350[] sides = new class_2350[]{
                class_2350.field_11043, class_2350.field_11035, class_2350.field_11034, class_2350.field_11039
        };
        for (class_2350 side : sides) {
            class_2338 wall = pos.method_10093(side);
            class_2680 wallState = mc.field_1687.method_8320(wall);
            if (wallState.method_26215() || wallState.method_45474()) {
                continue;
            }
            class_2350 face = side.method_10153();
            class_243 hit = new class_243(wall.method_10263() + 0.5 + face.method_10148() * 0.5,
                    wall.method_10264() + 0.5,
                    wall.method_10260() + 0.5 + face.method_10165() * 0.5);
            return new class_3965(hit, face, wall, false);
        }

        return null;
    }

    private void doPlaceObsidian(class_2338 pos) {
        int obsidianSlot = pendingObsidianSlot;
        if (obsidianSlot == -1) {
            return;
        }

        if (mc.field_1724.method_31548().method_67532() != obsidianSlot) {
            mc.field_1724.method_31548().method_61496(obsidianSlot);
            pendingSwitched = true;
        }

        class_2338 placeAgainst = pendingPlaceAgainst != null ? pendingPlaceAgainst : pos.method_10074();
        class_2350 side = pendingPlaceSide != null ? pendingPlaceSide : class_2350.field_11036;
        class_243 hitPos = pendingHitPos != null ? pendingHitPos : new class_243(
                placeAgainst.method_10263() + 0.5, placeAgainst.method_10264() + 1.0, placeAgainst.method_10260() + 0.5);

        float[] rots = RotationManager.getRotations(hitPos);
        mc.field_1724.method_36456(rots[0]);
        mc.field_1724.method_36457(rots[1]);

        class_3965 hit = new class_3965(hitPos, side, placeAgainst, false);

        mc.field_1761.method_2896(mc.field_1724, class_1268.field_5808, hit);
        mc.field_1724.method_6104(class_1268.field_5808);

        if (pendingSwitched && getSetting("switchback").asBoolean()) {
            mc.field_1724.method_31548().method_61496(pendingPrevSlot);
        }
        pendingSwitched = false;
        pendingObsidianSlot = -1;
    }

    private void clearAimTargets() {
        if (aimTargetsRegistered) {
            AimAssist.clearCustomTargets();
            aimTargetsRegistered = false;
        }
    }

    private int findObsidianSlot() {
        for (int i = 0; i < 9; i++) {
            if (mc.field_1724.method_31548().method_5438(i).method_7909() == class_1802.field_8281) {
                return i;
            }
        }
        return -1;
    }
}
