/*
 * Tracks chosen players on the client and scores how their aim and attacks line up with nearby
 * entities. Each enabled tick records every profiled player's rotation and position, counts how
 * many ticks in a row each nearby living entity sits inside that player's aim cone, and prunes
 * profiles whose player is gone. Game hooks feed recordHit and recordSwing, which read those cone
 * counts and a shared map of when each player was last hit. Every 20 ticks evaluateAll runs the
 * check list over each profile, adds violation levels, sends chat reports and ends timed or
 * satisfied scans. All timestamps use the internal clientTick, so tick must keep running for hits,
 * windows and evaluations to line up.
 */
package calridor.detect;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_5250;
import net.minecraft.class_742;
import net.minecraft.class_746;

import calridor.CalridorClient;
import calridor.detect.checks.AimAssistLock;
import calridor.detect.checks.Check;
import calridor.detect.checks.TriggerbotAimSnap;
import calridor.detect.checks.TriggerbotHitAccuracy;
import calridor.detect.checks.TriggerbotReachCluster;
import calridor.detect.checks.TriggerbotTiming;
import calridor.module.ModuleManager;
import calridor.module.misc.AntiBot;
import calridor.module.misc.CheatDetectorMod;
import calridor.util.ChatUtil;

/**
 * Single shared detector; all state lives in the one instance, so profiles and timers persist
 * across calls from any hook.
 */
public class ScanManager {
    private static final ScanManager INSTANCE = new ScanManager();
    
    public static ScanManager get() { return INSTANCE; }
    
    private AntiBot antiBot; 
    /**
     * One profile per scanned player keyed by UUID; start refuses a second profile for the same
     * UUID, so repeated starts keep the existing samples.
     */
    private final Map<UUID, PlayerProfile> profiles = new HashMap<>();
    /**
     * Fixed check order: evaluation, notifications and reports all walk this list in this order,
     * so reordering it changes the order of chat lines.
     */
    private final List<Check> checks = List.of(
            new TriggerbotReachCluster(),
            new TriggerbotAimSnap(),
            new TriggerbotHitAccuracy(),
            new TriggerbotTiming(),
            new AimAssistLock());

    /**
     * Advances only while the module is enabled and a world and local player exist, so samples,
     * damage times and the 20-tick evaluation cadence all pause together.
     */
    private long clientTick;
    private UUID focusUuid;
    private boolean focusAll;
    private String focusName;

    /**
     * Victim UUID to the clientTick of the latest hit recorded on that player by any profiled
     * attacker; both anti-false-positive paths compare against a 120-tick window from here.
     */
    private final Map<UUID, Long> lastDamageMap = new HashMap<>();

    /**
     * "off" clears every focus field and "all" focuses everyone; any other name is matched
     * case-insensitively against players in the world, a profile is started if missing, and the
     * focus takes the player's exact display name. With no world or no match the previous focus is
     * left unchanged.
     */
    public void setFocus(String name) {
        if (name.equalsIgnoreCase("off")) {
            this.focusUuid = null;
            this.focusAll = false;
            this.focusName = null;
        } else if (name.equalsIgnoreCase("all")) {
            this.focusUuid = null;
            this.focusAll = true;
            this.focusName = "all";
        } else {
            class_310 client = class_310.method_1551();
            if (client == null || client.field_1687 == null)
                return;
            for (class_742 p : client.field_1687.method_18456()) {
                if (p.method_5477().getString().equalsIgnoreCase(name)) {
                    start(p);
                    this.focusUuid = p.method_5667();
                    this.focusAll = false;
                    this.focusName = p.method_5477().getString();
                    return;
                }
            }
        }
    }

    public UUID getFocusUuid() {
        return focusUuid;
    }

    public boolean isFocusAll() {
        return focusAll;
    }

    public String getFocusName() {
        return focusName;
    }

    /**
     * Starts an open-ended scan: no timer and auto-stop disabled.
     */
    public boolean start(class_1657 p) { return start(p, 0L, 0); }

    /**
     * Returns false for blank names or players already profiled. A positive duration arms a
     * wall-clock timer, e.g. 30 s becomes 30000 ms from now; autoStop 0 disables the flagged-check
     * stop in evaluateAll.
     */
    public boolean start(class_1657 p, long durationSecs, int autoStop) {
        String name = p.method_5477().getString();
        if (name.isEmpty() || name.isBlank())
            return false;
        if (profiles.containsKey(p.method_5667()))
            return false;
        PlayerProfile prof = new PlayerProfile(p.method_5667(), name, clientTick);
        if (durationSecs > 0) {
            prof.scanStartTime = System.currentTimeMillis();
            prof.scanDurationMs = durationSecs * 1000L;
        }
        prof.autoStopChecks = autoStop;
        profiles.put(p.method_5667(), prof);
        return true;
    }
    
    /**
     * True only if a profile existed and was removed.
     */
    public boolean stop(UUID uuid) { return profiles.remove(uuid) != null; }
    
    public void stopAll() { profiles.clear(); };
    
    /**
     * Live view of the profile map, so it reflects later starts and removals.
     */
    public Collection<PlayerProfile> all() { return profiles.values(); }
    
    /**
     * Linear scan returning the first profile whose name matches ignoring case, or null.
     */
    public PlayerProfile byName(String name) {
        for (PlayerProfile p : profiles.values())
            if (p.name.equalsIgnoreCase(name))
                return p;
        return null;
    }
    
    public boolean contains(UUID uuid) { return profiles.containsKey(uuid); }

    /**
     * Re-reads the module whenever the cached reference is null or no longer the registered one.
     */
    private AntiBot getAntiBot() {
        if (antiBot == null || antiBot != CalridorClient.getInstance().getModuleManager().getModule("AntiBot")) {
            this.antiBot = (AntiBot) CalridorClient.getInstance().getModuleManager().getModule("AntiBot");
        }
        return antiBot;
    }

    /**
     * Runs per client tick: guards, counter advance, auto-start, sampling for each profile,
     * pruning, then the once-per-second evaluation.
     */
    public void tick() {
        CheatDetectorMod mod = mod();
        if (mod == null || !mod.isEnabled())
            return;

        class_310 client = class_310.method_1551();
        if (client.field_1687 == null || client.field_1724 == null)
            return;
        // Incremented after the guards so disabled or world-less ticks are not counted.
        clientTick++;
        // Tries to start every other player each tick; start's duplicate check makes this cheap
        // for players already scanned.
        if (mod.getSetting("autoscan").asBoolean()) {
            for (class_742 p : client.field_1687.method_18456()) {
                if (p != client.field_1724)
                    start(p);
            }
        }
        // Window setting is in seconds, converted to ticks at 20 per second, e.g. 10 s gives 200
        // ticks.
        int windowTicks = (int) (mod.getSetting("window").value * 20.0);
        // Cone width in degrees, compared against angularError's degree result.
        double cone = mod.getSetting("tb_b_cone").value;

        // Lookup of the players currently in the world by UUID
        Map<UUID, class_1657> playerByUuid = new HashMap<>();
        // Built fresh each tick so profiles can be matched to live player entities and absent
        // players detected.
        for (class_742 p : client.field_1687.method_18456())
            playerByUuid.put(p.method_5667(), p);

        // Cache entity iterable once per tick
        Iterable<class_1297> allEntities = client.field_1687.method_18112();
        for (PlayerProfile prof : profiles.values()) {
            class_1657 ent = playerByUuid.get(prof.uuid);
            // Invisible profiles get no rotation or cone sample this tick but still have trim and
            // decay applied below.
            prof.visible = ent != null;
            if (ent != null) {
                prof.rotations.addLast(new RotationSample(
                        clientTick, ent.method_36454(), ent.method_36455(), ent.method_23317(), ent.method_23318(), ent.method_23321()));
                updateConeCounters(prof, ent, cone, allEntities);
                // True when at least one entity currently has a positive consecutive in-cone count
                // for this player.
                boolean hasTarget = false;
                for (int v : prof.ticksInCone.values())
                    if (v > 0) { hasTarget = true; break; }
                prof.onTargetHistory.addLast(hasTarget);
            }
            // Window trim and VL decay run for every profile, with the decay setting and 0.05
            // passed through.
            prof.trim(clientTick, windowTicks);
            prof.decay(mod.getSetting("vldecay").value, 0.05);
        }

        // Remove nameless profiles and players that have been gone for too long
        Iterator<PlayerProfile> iter = profiles.values().iterator();
        // Names collected so one combined chat line is sent instead of one per removal.
        List<String> outOfRange = new ArrayList<>();
        while (iter.hasNext()) {
            PlayerProfile p = iter.next();
            // Profiles with empty or whitespace names are dropped silently.
            if (p.name.isEmpty() || p.name.isBlank()) {
                iter.remove();
                continue;
            }
            // Age is measured from when the scan started, not from when the player was last seen:
            // with a 200-tick window, any profile older than 400 ticks is dropped on the first
            // tick its player is missing from the world.
            if (!p.visible && !playerByUuid.containsKey(p.uuid)
                    && clientTick - p.startedTick > windowTicks * 2L) {
                iter.remove();
                outOfRange.add(p.name);
            }
        }
        if (!outOfRange.isEmpty() && mod.getSetting("notify").asBoolean()) {
            class_746 msgP = class_310.method_1551().field_1724;
            if (msgP != null) {
                // Joins names with grey separators, e.g. "A§8, §8B".
                String names = outOfRange.stream().collect(Collectors.joining("§8, §8"));
                ChatUtil.send(msgP, "§8Stopped scanning §8" + names + " §8— out of range");
            }
        }
        // Checks run once every 20 counted ticks, not every tick.
        if (clientTick % 20 == 0)
            evaluateAll(mod);
    }

    /**
     * For each living entity other than the attacker within the 36.0 distance limit, an angle
     * inside the cone increments that entity's count and one outside resets it to 0, so the value
     * is consecutive ticks on target. Entities beyond the limit are skipped and keep their old
     * count.
     */
    private void updateConeCounters(PlayerProfile prof, class_1657 attacker, double cone, Iterable<class_1297> entities) {
        class_243 eye = attacker.method_33571();
        class_243 look = attacker.method_5828(1f);
        for (class_1297 victim : entities) {
            if (victim == attacker || !(victim instanceof class_1309))
                continue;
            if (attacker.method_5858(victim) > 36.0)
                continue;
            double err = angularError(eye, look, victim);
            int id = victim.method_5628();
            if (err <= cone)
                prof.ticksInCone.merge(id, 1, Integer::sum);
            else
                prof.ticksInCone.put(id, 0);
        }
    }

    /**
     * Angle in degrees between the look vector and the direction from the eye to the victim box's
     * centre: aiming straight at the centre gives 0, a target directly to the side gives 90. The
     * dot product is clamped to [-1, 1] so rounding cannot push acos to NaN, and a centre at the
     * eye returns 0.
     */
    public static double angularError(class_243 eye, class_243 look, class_1297 victim) {
        class_243 target = victim.method_5829().method_1005();
        class_243 dir = target.method_1020(eye);
        double len = dir.method_1033();
        if (len < 1e-6)
            return 0;
        double dot = dir.method_1021(1 / len).method_1026(look.method_1029());
        return Math.toDegrees(Math.acos(class_3532.method_15350(dot, -1.0, 1.0)));
    }
    /**
     * Only hits by profiled attackers are recorded. Each sample stores hitbox distance, angle
     * error, consecutive in-cone ticks for that victim (-1 if the victim never got a cone count)
     * and whether either side moved faster than 0.02 horizontally.
     */
    public void recordHit(class_1657 attacker, class_1297 victim) {
        PlayerProfile prof = profiles.get(attacker.method_5667());
        if (prof == null)
            return;
        class_243 eye = attacker.method_33571();
        class_243 look = attacker.method_5828(1f);
        class_238 box = victim.method_5829();
        double dist = eyeToHitbox(eye, box);
        double err = angularError(eye, look, victim);
        int dwell = prof.ticksInCone.getOrDefault(victim.method_5628(), -1);
        boolean victimMoving = horizontalSpeed(victim) > 0.02;
        boolean attackerMoving = horizontalSpeed(attacker) > 0.02;
        prof.hits.addLast(new HitSample(clientTick, victim.method_5628(), dist, err, dwell, victimMoving, attackerMoving,
                attacker.method_36454(), attacker.method_36455()));
        // Anti-false positive: only count the hit if the victim was hit recently
        boolean countHit = true;
        CheatDetectorMod mod = mod();
        // With anti-false-positive on, a hit on a player counts toward attributedHits only if that
        // player was already hit within the last 120 ticks, so the opening hit of an exchange
        // never counts; hits on non-players always count.
        if (mod != null && mod.getSetting("tb_antifalse").asBoolean()) {
            if (victim instanceof class_1657 vp) {
                Long lastDmg = lastDamageMap.get(vp.method_5667());
                if (lastDmg == null || clientTick - lastDmg > 120)
                    countHit = false;
            }
        }
        if (countHit)
            prof.attributedHits++;
        // Updated after the check above so a hit cannot validate itself.
        if (victim instanceof class_1657 vp)
            lastDamageMap.put(vp.method_5667(), clientTick);

        // Debug: show cheat % and confidence % on every hit
        CheatDetectorMod debMod = mod();
        // Debug line uses the same formulas as maybeNotify: VL equal to the threshold gives ratio
        // 1 and 50%, triple gives 75%; with minsamples 10, 6 hits give 50% confidence and 12 or
        // more give 100%.
        if (debMod != null && debMod.getSetting("tb_debug").asBoolean()) {
            class_746 dbgP = class_310.method_1551().field_1724;
            if (dbgP != null) {
                double tbVl = prof.totalVl("tb.");
                double flagThresh = mod.getSetting("tb_flagvl").value;
                double minSamples = mod.getSetting("minsamples").value;
                int hits = prof.hits.size();
                double ratio = tbVl / Math.max(flagThresh, 1.0);
                int cheatPct = (int) Math.round(100.0 * (1.0 - 1.0 / (1.0 + ratio)));
                double sampleFactor = Math.min(1.0, (double) hits / (Math.max(minSamples, 1.0) * 1.2));
                int confPct = (int) Math.round(sampleFactor * 100.0);
                ChatUtil.send(dbgP, String.format(
                        "§8%s §8hit at §8%.2f §8[§c%d%%§8] [§e%d%%§8]",
                        attacker.method_5477().getString(), dist, cheatPct, confPct));
            }
        }
    }
    
    /**
     * Swings are counted only for profiled players; with anti-false-positive on, a swing counts
     * only when hasRecentCombat finds a recently hit target.
     */
    public void recordSwing(class_1657 attacker) {
        PlayerProfile prof = profiles.get(attacker.method_5667());
        if (prof == null)
            return;
        // Anti-false positive: only count swings near an active melee fight
        CheatDetectorMod mod = mod();
        if (mod != null && mod.getSetting("tb_antifalse").asBoolean()) {
            if (!hasRecentCombat(attacker))
                return;
        }
        prof.swings++;
    }

    /**
     * Picks the living player within 6 blocks whose centre is closest to the look direction, under
     * 60 degrees, and reports whether that one player was hit in the last 120 ticks. A recently
     * hit player who is not the best-aimed one does not count.
     */
    private boolean hasRecentCombat(class_1657 attacker) {
        class_310 client = class_310.method_1551();
        if (client.field_1687 == null)
            return false;
        // Find the best-aimed melee target for this attacker
        class_1657 best = null;
        double bestAng = 60;
        class_243 eye = attacker.method_33571();
        class_243 look = attacker.method_5828(1f);
        for (class_742 e : client.field_1687.method_18456()) {
            if (e == attacker || !e.method_5805())
                continue;
            double dist = e.method_5739(attacker);
            if (dist > 6.0)
                continue; // melee range only
            class_243 toTarget = e.method_5829().method_1005().method_1020(eye).method_1029();
            double ang = Math.toDegrees(Math.acos(class_3532.method_15350(toTarget.method_1026(look), -1.0, 1.0)));
            if (ang < bestAng) {
                bestAng = ang;
                best = e;
            }
        }
        if (best == null)
            return false;
        Long lastDamage = lastDamageMap.get(best.method_5667());
        return lastDamage != null && clientTick - lastDamage <= 120;
    }

    /**
     * Uses only the x and z velocity components, so falling or jumping alone does not count as
     * moving.
     */
    private static double horizontalSpeed(class_1297 e) {
        class_243 v = e.method_18798();
        return Math.sqrt(v.field_1352 * v.field_1352 + v.field_1350 * v.field_1350);
    }

    /**
     * Distance from the eye to the nearest point of the box: each axis gap is zero when the eye
     * lies between that axis's bounds. Example: eye x 0, box x from 2 to 3 gives dx 2; an eye
     * inside the box gives 0.
     */
    public static double eyeToHitbox(class_243 eye, class_238 box) {
        double dx = Math.max(box.field_1323 - eye.field_1352, Math.max(0, eye.field_1352 - box.field_1320));
        double dy = Math.max(box.field_1322 - eye.field_1351, Math.max(0, eye.field_1351 - box.field_1325));
        double dz = Math.max(box.field_1321 - eye.field_1350, Math.max(0, eye.field_1350 - box.field_1324));
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
    /**
     * Walks every profile once per second; finished profiles are removed after the loop so the map
     * is not changed while it is being iterated.
     */
    private void evaluateAll(CheatDetectorMod mod) {
        List<java.util.UUID> toRemove = new ArrayList<>();
        List<PlayerProfile> finished = new ArrayList<>();
        for (PlayerProfile prof : profiles.values()) {
            for (Check c : checks) {
                if (!c.enabled(mod))
                    continue;
                CheckResult r = c.evaluate(prof, mod);
                // VL is added only on a flagged result, but evidence and flag state are
                // overwritten every pass, so lastFlagged reflects the latest evaluation only.
                if (r.flagged())
                    prof.addVl(c.id(), r.vl());
                prof.lastEvidence.put(c.id(), r.evidence());
                prof.lastFlagged.put(c.id(), r.flagged());
            }
            // Real-time notification for triggerbot
            double tbVl = prof.totalVl("tb.");
            double tbFlagThresh = mod.getSetting("tb_flagvl").value;
            // Triggerbot and aim-assist totals are checked separately; both may qualify in one
            // pass, but the first maybeNotify call that gets past its cooldown usually suppresses
            // the second.
            if (tbVl >= tbFlagThresh)
                maybeNotify(mod, prof, tbVl, tbFlagThresh);
            // Real-time notification for aim-assist
            double aaVl = prof.totalVl("aa.");
            double aaFlagThresh = mod.getSetting("aa_flagvl").value;
            if (aaVl >= aaFlagThresh)
                maybeNotify(mod, prof, aaVl, aaFlagThresh);
            // Sample completion notifications
            class_746 sampleP = class_310.method_1551().field_1724;
            boolean sampleNotify = mod.getSetting("notify").asBoolean();
            for (Check c : checks) {
                if (!c.enabled(mod))
                    continue;
                String key = c.id();
                // Each check announces its sample threshold at most once per profile.
                if (prof.notifiedSamples.contains(key))
                    continue;
                // Hit accuracy counts swings; every other check counts recorded hits against its
                // own minimum setting.
                int threshold, current;
                switch (key) {
                    case "tb.hitacc":
                        threshold = (int) mod.getSetting("tb_c_min_swings").value;
                        current = prof.swings;
                        break;
                    case "tb.timing":
                        threshold = (int) mod.getSetting("tb_d_minhits").value;
                        current = prof.hits.size();
                        break;
                    case "aa.lock":
                        threshold = (int) mod.getSetting("aa_a_minhits").value;
                        current = prof.hits.size();
                        break;
                    default: // tb.reach uses tb_a_minhits, the rest tb_b_minhits
                        threshold = (int) mod.getSetting(key.equals("tb.reach") ? "tb_a_minhits" : "tb_b_minhits").value;
                        current = prof.hits.size();
                        break;
                }
                if (current >= threshold) {
                    prof.notifiedSamples.add(key);
                    if (sampleP != null && sampleNotify) {
                        ChatUtil.send(sampleP, String.format(
                                "§8%s §8has reached §r%d §8samples for §r%s",
                                prof.name, current, c.shortLabel() + " §8(§r" + c.displayName() + "§8)§r"));
                    }
                }
            }
            // Auto-stop conditions
            boolean expired = prof.scanDurationMs > 0 &&
                    System.currentTimeMillis() - prof.scanStartTime >= prof.scanDurationMs;
            boolean checksMet = prof.autoStopChecks > 0 &&
                    prof.flaggedChecks("tb.") >= prof.autoStopChecks;
            // A scan ends when its timer has run out, or when auto-stop is set and at least that
            // many triggerbot checks are flagged.
            if (expired || checksMet) {
                toRemove.add(prof.uuid);
                finished.add(prof);
            }
        }
        for (PlayerProfile prof : finished)
            profiles.remove(prof.uuid);
        if (!finished.isEmpty()) {
            class_746 p = class_310.method_1551().field_1724;
            if (p != null) {
                // One finished scan gets the full report; several only get a combined name list.
                if (finished.size() == 1)
                    reportOne(finished.get(0), p);
                else {
                    String names = finished.stream().map(f -> f.name).collect(Collectors.joining("§8, §8"));
                    ChatUtil.send(p, "§8Scan finished: §8" + names);
                }
            }
        }
    }

    /**
     * Gates run in order: notify setting, cooldown, at least one enabled check flagged in the
     * latest pass, local player present. The cooldown timestamp is set before the flagged test, so
     * a call with nothing failed still starts a new cooldown.
     */
    private void maybeNotify(CheatDetectorMod mod, PlayerProfile prof, double vl, double flagThresh) {
        if (!mod.getSetting("notify").asBoolean())
            return;

        long cooldownMs = (long) (mod.getSetting("notifycooldown").value * 1000.0);
        long now = System.currentTimeMillis();
        if (now - prof.lastNotifyMs < cooldownMs)
            return;
        prof.lastNotifyMs = now;

        // Only notify if at least one FLAGGED check failed
        boolean anyFailed = false;
        for (Check c : checks) {
            if (c.enabled(mod) && prof.lastFlagged.getOrDefault(c.id(), false)) {
                anyFailed = true;
                break;
            }
        }
        if (!anyFailed)
            return;

        class_746 p = class_310.method_1551().field_1724;
        if (p == null)
            return;

        double minSamples = mod.getSetting("minsamples").value;
        int hitCount = prof.hits.size();

        // Compute display percentages for coloring
        double ratio = vl / Math.max(flagThresh, 1.0);
        int cheatPct = (int) Math.round(100.0 * (1.0 - 1.0 / (1.0 + ratio)));
        double sampleFactor = Math.min(1.0, (double) hitCount / (Math.max(minSamples, 1.0) * 1.2));
        int confPct = (int) Math.round(sampleFactor * 100.0);
        // Colour codes step at 75% and 40%: e.g. 50% cheat gets "e", 80% gets "c".
        String cheatCol = cheatPct >= 75 ? "c" : cheatPct >= 40 ? "e" : "a";
        String confCol = confPct >= 75 ? "c" : confPct >= 40 ? "e" : "a";

        boolean clean = mod.getSetting("tb_clean").asBoolean();
        // Clean mode prints only failed checks, one line each; otherwise a banner, a summary with
        // a clickable ".scan reset <name>" command, and every enabled check with its status.
        if (clean) {
            for (Check c : checks) {
                if (!c.enabled(mod) || !prof.lastFlagged.getOrDefault(c.id(), false))
                    continue;
                String evidence = prof.lastEvidence.getOrDefault(c.id(), "no data");
                class_2561 hover = hoverText(c, prof, mod, true, evidence, cheatPct, confPct, flagThresh);
                class_5250 line = class_2561.method_43470("§r" + prof.name + " §cFailed ")
                        .method_10852(class_2561.method_43470(c.shortLabel()).method_27694(s -> s.method_10949(new class_2568.class_10613(hover))))
                        .method_10852(class_2561.method_43470(" §8(" + evidence + ")"));
                ChatUtil.send(p, line);
            }
        } else {
            ChatUtil.send(p, "============================");
            class_5250 resetBtn = class_2561.method_43470(" §8[§nReset§8]")
                    .method_27694(s -> s.method_10958(new class_2558.class_10609(".scan reset " + prof.name)));
            class_5250 nameLine = class_2561.method_43470("§l" + prof.name + " §8[§" + cheatCol + cheatPct + "%§8] [§"
                    + confCol + confPct + "%§8]").method_10852(resetBtn);
            ChatUtil.send(p, nameLine);
            for (Check c : checks) {
                if (!c.enabled(mod))
                    continue;
                String evidence = prof.lastEvidence.getOrDefault(c.id(), "no data");
                boolean failed = prof.lastFlagged.getOrDefault(c.id(), false);
                String status = failed ? "§cFailed" : "§aPassed";
                class_2561 hover = hoverText(c, prof, mod, failed, evidence, cheatPct, confPct, flagThresh);
                class_5250 line = class_2561.method_43470(status + " ")
                        .method_10852(class_2561.method_43470(c.shortLabel()).method_27694(s -> s.method_10949(new class_2568.class_10613(hover))))
                        .method_10852(class_2561.method_43470(" §8(" + evidence + ")"));
                ChatUtil.send(p, line);
            }
        }
    }

    /**
     * Combines both VL groups against the larger of the two thresholds: tb 6 plus aa 2 with
     * thresholds 10 and 8 gives ratio 0.8 and 44% cheat. Unlike maybeNotify, every check is
     * listed, including disabled ones.
     */
    private void reportOne(PlayerProfile prof, class_746 p) {
        double tbVl = prof.totalVl("tb.");
        double aaVl = prof.totalVl("aa.");
        int hitCount = prof.hits.size();
        int flagged = prof.flaggedChecks("tb.") + prof.flaggedChecks("aa.");
        double flagThresh = Math.max(mod().getSetting("tb_flagvl").value, mod().getSetting("aa_flagvl").value);
        double minSamples = mod().getSetting("minsamples").value;

        double combinedVl = tbVl + aaVl;
        double ratio = combinedVl / Math.max(flagThresh, 1.0);
        int cheatPct = (int) Math.round(100.0 * (1.0 - 1.0 / (1.0 + ratio)));
        double sampleFactor = Math.min(1.0, (double) hitCount / (Math.max(minSamples, 1.0) * 1.2));
        int confPct = (int) Math.round(sampleFactor * 100.0);

        ChatUtil.send(p, String.format("§8Scan finished for §8%s §8— §8%d flag(s), %d hits, %.0f vl",
                prof.name, flagged, hitCount, combinedVl));

        for (Check c : checks) {
            String evidence = prof.lastEvidence.getOrDefault(c.id(), "no data");
            boolean failed = prof.lastFlagged.getOrDefault(c.id(), false);
            String status = failed ? "§cFailed" : "§aPassed";
            class_2561 hover = hoverText(c, prof, mod(), failed, evidence, cheatPct, confPct, flagThresh);
            class_5250 line = class_2561.method_43470("  " + status + " ")
                    .method_10852(class_2561.method_43470(c.shortLabel()).method_27694(s -> s.method_10949(new class_2568.class_10613(hover))))
                    .method_10852(class_2561.method_43470(" §8(" + evidence + ")"));
            ChatUtil.send(p, line);
        }
    }

    /** Build the hover tooltip for a check: title / description / status / evidence / VL / Cheat% / Confidence%. */
    private class_2561 hoverText(Check c, PlayerProfile prof, CheatDetectorMod mod, boolean failed, String evidence,
            int cheatPct, int confPct, double flagThresh) {
        // The VL shown is this check's own, displayed against the threshold the caller passed in.
        double vl = prof.vl(c.id());
        String title = c.shortLabel() + "/" + c.displayName();
        String status = failed ? "§cFailed" : "§aPassed";
        String cheatCol = cheatPct >= 75 ? "c" : cheatPct >= 40 ? "e" : "a";
        String confCol = confPct >= 75 ? "c" : confPct >= 40 ? "e" : "a";
        String desc = c.description();
        String descLine = desc.isEmpty() ? "" : "\n§8" + desc;
        return class_2561.method_43470(String.format(
                "§8%s%s\n§8%s\n§8%s\n§8VL: §c%.1f§8/%.0f\n§8Cheat: §%s%d%% §8| Confidence: §%s%d%%",
                title, descLine, status, evidence, vl, flagThresh, cheatCol, cheatPct, confCol, confPct));
    }
    
    /**
     * Null when the client instance is missing or torn down or has no module manager; callers must
     * handle null.
     */
    private CheatDetectorMod mod() {
        CalridorClient inst = CalridorClient.getInstance();
        if (inst == null || inst.isDestructed())
            return null;
        ModuleManager mm = inst.getModuleManager();
        return mm == null ? null : (CheatDetectorMod) mm.getModule("CheatDetector");
    }
}
