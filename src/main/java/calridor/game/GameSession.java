package calridor.game;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1657;
import net.minecraft.class_310;

/**
 * One live match.
 *
 * <p>The participant roster is an ordered {@link #participants} list (host
 * first); the session is full once it holds {@link GameType#maxPlayers}.
 */
public final class GameSession {

    /**
     * Rewind can reach back at most this many pushes.
     */
    public static final int HISTORY = 40;            // ticks of ball history kept for rewind
    /**
     * Checked as a squared distance (4096) and applied even when a court exists.
     */
    public static final double OUT_RADIUS = 64.0;    // hard ball-gone-for-good bound from the origin
    public static final double COURT_EXPAND = 8.0;   // court margin around the participants

    public final String id;
    public final GameType type;
    public final GameRules rules;    // built once from the type
    public final String worldKey;
    public final boolean local;

    /** Ordered roster: host first, then joiners. */
    public final List<String> participants = new ArrayList<>();
    /** player name to points in THIS session. */
    public final Map<String, Integer> scores = new HashMap<>();
    /** Best streak reached this session, per player. */
    public final Map<String, Integer> streaks = new HashMap<>();
    /**
     * Must stay in step with participants. Only addParticipant and removeParticipant change either
     * one.
     */
    private final Set<String> participantSet = new HashSet<>();              // mirrors participants for O(1) membership
    /**
     * Stores the absolute tick at which contact reopens, not a remaining count.
     */
    private final Map<String, Integer> contactCooldown = new HashMap<>();    // name to the tick from which it may touch again

    /** Spawn anchor (world position); the centre of the out-of-bounds radius. */
    public double originX, originY, originZ;
    public Ball ball;
    public int tick = 0;
    /** Session epoch, sent with every event. */
    public int epoch = 1;
    /**
     * Advanced by GameNet just before each send.
     */
    public int seq = 0;
    public String hostName = "";
    public String ownerName = "";
    public String lastHitter;
    /** Who currently HOLDS the ball (catch games), null = nobody. */
    public String holderName;
    public int hits = 0;
    public long startedMs;
    public long lastHeardMs;
    public boolean running = true;
    public boolean finished;
    public boolean announced;
    public boolean autoJoinTried;
    /** Seen-once: the (epoch, tick, by) stamp last applied, so a duplicate never double-counts. */
    public int eventEpoch = -1, eventTick = -1;
    public String eventBy;

    /** Previous tick's position. */
    public double prevX, prevY, prevZ;
    public boolean prevValid;

    // ---- Court: expanded around the participants' positions (tennis only). ----
    public boolean hasCourt;
    public double courtMinX, courtMaxX, courtMinZ, courtMaxZ, courtCeiling;

    /** Tick until which a requested swing stays buffered. */
    public int swingUntilTick = -1;

    /**
     * Inclusive. A request for 3 ticks made at tick 10 holds through tick 13. After consumeSwing
     * (-1) it is false for any non-negative tick.
     */
    public boolean hasSwing() { return tick <= swingUntilTick; }
    /** Buffer a swing for a few ticks. */
    public void requestSwing(int bufferTicks) { swingUntilTick = tick + Math.max(1, bufferTicks); }
    /** Drop the buffered swing. */
    public void consumeSwing() { swingUntilTick = -1; }

    /** Ring of recent ball states, for rewind. */
    private final Ball[] history = new Ball[HISTORY];
    /**
     * Head is the next slot to write, so the newest entry sits at head - 1.
     */
    private int historyHead = 0;
    private int historyCount = 0;

    /**
     * The owner starts as the host. A null or empty host becomes "" and is not added to the
     * roster.
     */
    public GameSession(String id, GameType type, String worldKey, String hostName, boolean local) {
        this.id = id;
        this.type = type;
        this.rules = type.rules();
        this.worldKey = worldKey == null ? "" : worldKey;
        this.hostName = hostName == null ? "" : hostName;
        this.ownerName = this.hostName;
        this.local = local;
        this.startedMs = System.currentTimeMillis();
        this.lastHeardMs = startedMs;
        // Every slot holds a Ball up front, so pushHistory can copy into slots instead of
        // allocating.
        for (int i = 0; i < HISTORY; i++) history[i] = Ball.at(0, 0, 0);
        if (hostName != null && !hostName.isEmpty()) addParticipant(hostName);
    }

    // ---- Participant roster ----

    public void addParticipant(String name) {
        if (name == null || name.isEmpty()) return;
        // A duplicate add is ignored, keeping the player's roster position and score.
        if (participantSet.add(name)) {
            participants.add(name);
            // Scores are not removed on leave, so a player who rejoins keeps earlier points.
            scores.putIfAbsent(name, 0);
        }
    }

    public void removeParticipant(String name) {
        if (name == null) return;
        participantSet.remove(name);
        participants.removeIf(n -> n.equals(name));
        contactCooldown.remove(name);
        if (name.equals(holderName)) holderName = null;
        // The owner becomes "" rather than null, matching the constructor's empty-host value.
        if (name.equals(ownerName)) ownerName = "";
    }

    /** True when {@code name} is in this session's roster (host or joiner). */
    public boolean isParticipant(String name) {
        return name != null && participantSet.contains(name);
    }

    public int participantCount() { return participants.size(); }

    /** True when the roster has reached this game's player cap. */
    public boolean isFull() { return participants.size() >= type.maxPlayers; }

    // ---- Score (points for the session; per-player streaks) ----

    public void awardPoint(String name) {
        if (name == null || name.isEmpty()) return;
        scores.merge(name, 1, Integer::sum);
    }

    public int scoreOf(String name) { return scores.getOrDefault(name, 0); }

    /** Keep the best streak this player reached. */
    public void recordStreak(String name, int streak) {
        if (name == null || name.isEmpty() || streak <= 0) return;
        // Only a higher streak replaces the stored one.
        streaks.merge(name, streak, Math::max);
    }

    /** Sum of every participant's points. */
    public int totalScore() {
        int t = 0;
        for (int s : scores.values()) t += s;
        return t;
    }

    // ---- Contact cooldown ----

    public void markContact(String name, int cooldownTicks) {
        if (name == null) return;
        // A negative cooldown counts as zero, so contact is ready again on the same tick.
        contactCooldown.put(name, tick + Math.max(0, cooldownTicks));
    }

    public boolean contactReady(String name) {
        if (name == null) return false;
        Integer until = contactCooldown.get(name);
        // Marked at tick 100 with 8 ticks, contact is ready from tick 108 on.
        return until == null || tick >= until;
    }

    // ---- Court ----

    /** Rebuild the court box around the participants; only tennis has one. */
    public void recomputeCourt() {
        // Other modes drop the court, so outOfBounds uses only the radius around the origin.
        if (type != GameType.TENNIS) {
            hasCourt = false;
            return;
        }
        class_310 mc = class_310.method_1551();
        // With no world, the player list is null and the court falls back to the origin box.
        recomputeCourt(mc != null && mc.field_1687 != null ? mc.field_1687.method_18456() : null);
    }

    private void recomputeCourt(List<? extends class_1657> players) {
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE;
        double minZ = Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;
        int found = 0;
        if (players != null) {
            for (class_1657 p : players) {
                // Membership uses the exact name, case-sensitive, not normalise().
                if (p == null || !isParticipant(p.method_5477().getString())) continue;
                double x = p.method_23317();
                double z = p.method_23321();
                minX = Math.min(minX, x);
                maxX = Math.max(maxX, x);
                minZ = Math.min(minZ, z);
                maxZ = Math.max(maxZ, z);
                maxY = Math.max(maxY, p.method_23318());
                found++;
            }
        }
        // No participant in view: fall back to a box around the origin.
        if (found == 0) {
            // A fallback of ±12 plus the 8-block margin gives a 40 × 40 court around the origin.
            minX = originX - 12.0;
            maxX = originX + 12.0;
            minZ = originZ - 12.0;
            maxZ = originZ + 12.0;
            maxY = originY;
        }
        courtMinX = minX - COURT_EXPAND;
        courtMaxX = maxX + COURT_EXPAND;
        courtMinZ = minZ - COURT_EXPAND;
        courtMaxZ = maxZ + COURT_EXPAND;
        // The ceiling is 24 blocks above the highest participant's y. In the fallback it is 24
        // above the origin.
        courtCeiling = maxY + 24.0;
        hasCourt = true;
    }

    /**
     * True when the ball left the court box (when there is one), went above
     * its ceiling, or passed the hard ball-gone radius around the origin.
     */
    public boolean outOfBounds(Ball b) {
        if (hasCourt) {
            if (b.x < courtMinX || b.x > courtMaxX) return true;
            if (b.z < courtMinZ || b.z > courtMaxZ) return true;
            if (b.y > courtCeiling) return true;
        }
        // The radius check applies even inside a court box.
        return b.distSqTo(originX, originY, originZ) > OUT_RADIUS * OUT_RADIUS;
    }

    // ---- Seen-once event stamp + monotonic order ----

    /** True when {@code (epoch, eventTick, sender)} is new, ignore a duplicate replay. */
    public boolean isNewerEvent(int evEpoch, int evTick, String by) {
        // Order is epoch, then tick, then sender. An exact repeat of the stored stamp returns
        // false.
        if (evEpoch != eventEpoch) return evEpoch > eventEpoch;
        if (evTick != eventTick) return evTick > eventTick;
        String incoming = by == null ? "" : by;
        String seen = eventBy == null ? "" : eventBy;
        // For example, with the same epoch and tick, "a" replaces a stored "b", but "b" never
        // replaces "a".
        return incoming.compareTo(seen) < 0;     // same epoch and tick: lexicographically smaller `by` wins
    }

    public void adoptEvent(int evEpoch, int evTick, String by) {
        // Only records the stamp. Callers check isNewerEvent first, then adopt once the event is
        // applied.
        eventEpoch = evEpoch; eventTick = evTick; eventBy = by;
    }

    // ---- Ball history ----

    public void pushHistory(Ball b) {
        // Copies into the existing slot, so later changes to b do not alter history.
        history[historyHead].copyFrom(b);
        historyHead = (historyHead + 1) % HISTORY;
        if (historyCount < HISTORY) historyCount++;
    }

    /**
     * Restore {@code ball} from the history entry {@code ticksBack} ticks ago and
     * step it forward that many ticks. Returns false when that far back is not
     * in the history, or there is no ball.
     */
    public boolean rewind(int ticksBack) {
        if (ticksBack <= 0 || ticksBack > historyCount || ball == null) return false;
        // Java's % keeps the sign of the dividend, hence the double mod. For example, head 3 and 5
        // back gives (-2 % 40 + 40) % 40 = 38.
        int index = (((historyHead - ticksBack) % HISTORY) + HISTORY) % HISTORY;
        ball.copyFrom(history[index]);
        // Stepping forward ticksBack times brings the restored state back to the present tick.
        for (int st = 0; st < ticksBack; st++) ball.step();
        return true;
    }

    // ---- Display ----

    /** One-line identity: "Keep Up [abc12345]". */
    public String describe() {
        return type.displayName + " [" + shortId() + "]";
    }

    public String shortId() {
        // Ids of 8 characters or fewer are shown whole.
        return id.length() > 8 ? id.substring(0, 8) : id;
    }

    /** Compact per-player score line for chat, "name 5 | name 3" style. */
    public String scoresLine() {
        StringBuilder sb = new StringBuilder();
        for (String p : participants) {
            if (sb.length() > 0) sb.append(" \u00A78| ");
            sb.append("\u00A7f").append(p).append(" \u00A7a").append(scoreOf(p));
        }
        return sb.toString();
    }

    /** Lowercased name, empty for null. */
    public static String normalise(String name) {
        // Locale.ROOT keeps lowercasing independent of the user's locale, such as Turkish dotted
        // and dotless i.
        return name == null ? "" : name.toLowerCase(Locale.ROOT);
    }
}
