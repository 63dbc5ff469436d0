package calridor.module.misc;

import java.util.regex.Pattern;

import net.minecraft.class_1309;
import net.minecraft.class_746;

import calridor.module.Category;
import calridor.module.Setting;

/**
 * Kill, death, streak, damage and combat counters for the PvP stats HUD. Kills and deaths come
 * from chat lines naming the local player; a death the server never announces is counted at the
 * respawn teleport that follows it. Counting runs whether the module is on or not.
 */
public class PvPStats extends calridor.module.Module {

    /** A fight ends this long after the last hit given or taken. */
    private static final long COMBAT_TIMEOUT_MS = 15_000;
    /** A chat death this close before the health reached 0 is the same death. */
    private static final long DEATH_MERGE_MS = 2_000;
    private static final Pattern FORMAT_CODES = Pattern.compile("\u00A7.");
    private static final String DEATH_VERBS = "was |were |died|fell |drowned|burned|blew up|hit the ground"
            + "|went up in flames|tried to swim|walked into|starved|suffocated|experienced kinetic"
            + "|withered away|froze to death|discovered the floor|didn't want to live";

    private int kills, deaths, streak, bestStreak;
    private double damageDealt, damageTaken;
    private long playTicks;
    private long combatStartMs, lastCombatMs;
    private long eventMs, lastDeathMs, diedAtMs;
    private boolean eventKill;
    private float lastHealth = -1;
    private class_1309 target;
    private float targetHealth;

    private String patternName;
    private Pattern deathPattern, killPattern;

    public PvPStats() {
        super("PvPStats", "Tracks kills, deaths, streaks and damage for the PvP stats HUD", Category.MISC);
    }

    @Override
    protected void initSettings() {
        addSetting(new Setting("showstats", "Show HUD", 1, 0, 1, 1, Setting.Type.BOOLEAN).tip("Show the PvP stats panel"));
        addSetting(new Setting("x", "X", 4, 0, 1920, 1, Setting.Type.SLIDER).tip("PvP stats X position"));
        addSetting(new Setting("y", "Y", 120, 0, 1080, 1, Setting.Type.SLIDER).tip("PvP stats Y position"));
        addSetting(new Setting("preset", "Layout", 1, "Cards", "Standard", "Full")
                .tip("Cards only, cards with streak and ratio bar, or every toggled row"));
        addSetting(new Setting("showstreak", "Streak", 1, 0, 1, 1, Setting.Type.BOOLEAN).tip("Show the current kill streak"));
        addSetting(new Setting("showtime", "Session Time", 1, 0, 1, 1, Setting.Type.BOOLEAN).tip("Show the session play time (Full)"));
        addSetting(new Setting("showbest", "Best Streak", 1, 0, 1, 1, Setting.Type.BOOLEAN).tip("Show the best kill streak (Full)"));
        addSetting(new Setting("showdamage", "Damage", 1, 0, 1, 1, Setting.Type.BOOLEAN).tip("Show damage dealt and taken (Full)"));
        addSetting(new Setting("showcombat", "Combat Timer", 1, 0, 1, 1, Setting.Type.BOOLEAN).tip("Show how long the current fight has lasted (Full)"));
        addSetting(new Setting("animspeed", "Anim Speed", 1, 0.1, 3, 0.1, Setting.Type.SLIDER).tip("Fade-in speed of the panel"));
        addSetting(new Setting("flashtime", "Flash Time", 600, 0, 3000, 50, Setting.Type.SLIDER).tip("How long (ms) the accent bar flashes after a kill or death"));
        addSetting(new Setting("bgcolor", "BG Color", 0x00000000, 0, 0xFFFFFFFF, 1, Setting.Type.COLOR).tip("Panel colour (zero alpha = Opacity over the default tone)"));
        addSetting(new Setting("opacity", "Opacity", 200, 0, 255, 5, Setting.Type.SLIDER).tip("Panel opacity when BG Color has no alpha"));
        addSetting(new Setting("accentcol", "Accent", 0, 0, 0xFFFFFFFF, 1, Setting.Type.COLOR).tip("Accent colour (zero alpha = theme)"));
        addSetting(new Setting("killcol", "Kill Color", 0, 0, 0xFFFFFFFF, 1, Setting.Type.COLOR).tip("Kill colour (zero alpha = theme)"));
        addSetting(new Setting("deathcol", "Death Color", 0, 0, 0xFFFFFFFF, 1, Setting.Type.COLOR).tip("Death colour (zero alpha = theme)"));
        addSetting(new Setting("bordercol", "Border", 0, 0, 0xFFFFFFFF, 1, Setting.Type.COLOR).tip("Border colour (zero alpha = default)"));
        addSetting(new Setting("textcol", "Text", 0, 0, 0xFFFFFFFF, 1, Setting.Type.COLOR).tip("Value colour (zero alpha = default)"));
        addSetting(new Setting("labelcol", "Labels", 0, 0, 0xFFFFFFFF, 1, Setting.Type.COLOR).tip("Label colour (zero alpha = default)"));
    }

    // ── hooks (callers run them whether the module is on or not) ──

    /** Counts a kill or a death from a chat line that names the local player. */
    public void processChatMessage(String message) {
        if (message == null || mc.field_1724 == null) return;
        String line = FORMAT_CODES.matcher(message).replaceAll("").trim();
        // Player chat ("<Name> ..." or "Name: ...") is never a kill or death line.
        if (line.startsWith("<") || line.contains(": ")) return;
        String name = mc.field_1724.method_5477().getString();
        if (name.isEmpty()) return;
        if (!name.equals(patternName)) {
            String n = Pattern.quote(name);
            deathPattern = Pattern.compile("(?<![\\w])" + n + " (?:" + DEATH_VERBS + ")");
            killPattern = Pattern.compile("(?:\\bby|\\bfighting|\\bescape) " + n + "(?![\\w])|(?<![\\w])" + n + " (?:killed|eliminated|slew) ");
            patternName = name;
        }
        if (deathPattern.matcher(line).find()) recordDeath();
        else if (killPattern.matcher(line).find()) recordKill();
    }

    /** The local player was hit: the fight is on. */
    public void onHurt() {
        markCombat();
    }

    /** Session time, damage taken and dealt, and the start of a death. */
    public void onClientTick(class_746 player) {
        if (player == null) return;
        playTicks++;
        float health = player.method_6032();
        if (lastHealth >= 0 && health < lastHealth) damageTaken += lastHealth - health;
        if (health <= 0 && lastHealth > 0) diedAtMs = System.currentTimeMillis();
        lastHealth = health;
        if (target != null) {
            float h = target.method_6032();
            if (h < targetHealth) damageDealt += targetHealth - h;
            targetHealth = h;
            if (!target.method_5805() || getCombatMs() < 0) target = null;
        }
    }

    /** A teleport after the player died: count the death if chat did not, and end the fight. */
    public void onRespawnTeleport() {
        if (diedAtMs == 0) return;
        if (lastDeathMs < diedAtMs - DEATH_MERGE_MS) recordDeath();
        diedAtMs = 0;
        combatStartMs = 0;
        target = null;
    }

    @Override
    public void onAttack(class_1309 entity) {
        markCombat();
        if (entity != target) {
            target = entity;
            targetHealth = entity.method_6032();
        }
    }

    private void markCombat() {
        long now = System.currentTimeMillis();
        if (getCombatMs() < 0) combatStartMs = now;
        lastCombatMs = now;
    }

    private void recordKill() {
        kills++;
        streak++;
        bestStreak = Math.max(bestStreak, streak);
        eventMs = System.currentTimeMillis();
        eventKill = true;
    }

    private void recordDeath() {
        deaths++;
        streak = 0;
        eventMs = lastDeathMs = System.currentTimeMillis();
        eventKill = false;
        combatStartMs = 0;
        target = null;
    }

    // ── HUD getters ──

    public int getKills() { return kills; }
    public int getDeaths() { return deaths; }
    public int getStreak() { return streak; }
    public int getBestStreak() { return bestStreak; }
    public double getDamageDealt() { return damageDealt; }
    public double getDamageTaken() { return damageTaken; }
    public long getEventMs() { return eventMs; }
    public boolean wasEventKill() { return eventKill; }

    /** Kills per death to two places; with no deaths the kills themselves. */
    public String getKdText() {
        return String.format("%.2f", deaths == 0 ? kills : (double) kills / deaths);
    }

    /** Time played this session, e.g. "12:05" or "1:02:09". */
    public String getPlayTime() {
        long s = playTicks / 20;
        return s >= 3600 ? String.format("%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
                : String.format("%d:%02d", s / 60, s % 60);
    }

    /** Length of the current fight in ms, or -1 when not in one. */
    public long getCombatMs() {
        long now = System.currentTimeMillis();
        if (combatStartMs == 0 || now - lastCombatMs > COMBAT_TIMEOUT_MS) return -1;
        return now - combatStartMs;
    }
}
