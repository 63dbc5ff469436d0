package calridor.game;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_310;

import calridor.ui.NotificationRenderer;
import calridor.util.ChatUtil;
import calridor.util.Log;

/**
 * Receives and applies inbound game relay messages. All state changes funnel through here
 * so the rules are enforced in one place.
 *
 * <p>Events are only applied to a session this client already knows. Owner-authority
 * events (serve, point, end, alive, join-accept) are accepted only from the current owner;
 * participant events (hit, catch, throw, drop, leave, join, owner) only when the named
 * player is the sender. Ball updates go through the engine's epoch/tick precedence check.
 */
public final class GameEvents {

  // ---- inbound flood control ----
  private static final int MAX_PER_SECOND = 30;
  /**
   * Fixed one-second window, not sliding: up to 30 events are accepted per window, and the count
   * resets only once more than 1000 ms have passed since the window opened.
   */
  private static final long WINDOW_MS = 1000L;
  /**
   * Starts at 0, so the first inbound event always opens a fresh window.
   */
  private static long windowStart;
  private static int windowCount;

  private GameEvents() {
  }

  public static void onSlowDown() {
    GameNet.onSlowDown();
  }

  /** Entry point for every inbound game event. Never throws; bad input is dropped. */
  public static void handle(String from, JsonObject m) {
    // Rejected before the rate check, so frames with no sender never use up the budget.
    if (from == null || from.isEmpty() || m == null) {
      return;
    }
    // Budget is charged before parsing, so malformed or unknown events also count toward the 30.
    if (!allowInbound()) {
      return;
    }
    // Catching Throwable keeps the never-throws promise for any bad field, including getAsBoolean
    // on a non-boolean "ok".
    try {
      dispatch(from, m);
    } catch (Throwable t) {
      Log.warn("[Games] Inbound game event failed", t);
    }
  }

  private static void dispatch(String from, JsonObject m) {
    String e = str(m, "e");
    if (e == null) {
      return;
    }
    switch (e) {
      case "spawn" -> onSpawn(from, m);
      case "serve" -> onServe(from, m);
      case "hit" -> onHit(from, m);
      case "catch" -> onCatch(from, m);
      case "throw" -> onThrow(from, m);
      case "drop" -> onDrop(from, m);
      case "point" -> onPoint(from, m);
      case "end" -> onEnd(from, m);
      case "alive" -> onAlive(from, m);
      case "owner" -> onOwner(from, m);
      case "join" -> onJoin(from, m);
      case "join-ok" -> onJoinOk(from, m);
      case "leave" -> onLeave(from, m);
      default -> {
        // Unknown event type: ignore.
      }
    }
  }

  // ---- handlers ----

  /**
   * A game was announced. Creating the local {@link GameSession} here is how we learn about
   * a game we weren't in when it spawned.
   */
  private static void onSpawn(String from, JsonObject m) {
    String id = str(m, "g");
    GameType type = GameType.of(str(m, "k"));
    // Same id bounds as session(), so a spawned game can always be looked up by later events.
    if (id == null || id.isEmpty() || id.length() > 32 || type == null) {
      return;
    }
    String worldKey = str(m, "w");
    if (!GameEnv.sameWorld(worldKey)) {
      return; // other-world games are ignored
    }
    String host = str(m, "host");
    String owner = str(m, "own");
    // Reject non-finite or out-of-range spawn points.
    double ox = dbl(m, "ox"), oy = dbl(m, "oy"), oz = dbl(m, "oz");
    // Absent coordinates read as 0 through dbl, so only NaN, infinities or magnitudes over
    // 30,000,000 are refused.
    if (!sane(ox) || !sane(oy) || !sane(oz)) {
      return;
    }
    GameSession s =
        GameEngine.get()
            .remoteOrCreate(id, type, worldKey, host, owner, ox, oy, oz, System.currentTimeMillis());
    // names() yields at most 8 entries, each 1 to 16 characters.
    for (String p : names(m, "p")) {
      s.addParticipant(p);
    }
    if (type == GameType.TENNIS) {
      s.recomputeCourt();
    }
    Ball b = ball(m);
    // An existing ball is kept; a re-announced spawn never overwrites live ball state.
    if (b != null && s.ball == null) {
      s.ball = b;
    }
    GameEngine.get().touchBeacon(s, localName());
  }

  /** Owner put the ball back into play; clears holder and last hitter. */
  private static void onServe(String from, JsonObject m) {
    GameSession s = session(m);
    if (s == null || !from.equals(s.ownerName)) {
      return;
    }
    Ball b = ball(m);
    if (b == null) {
      return;
    }
    // If the epoch/tick check rejects the frame, holder and last hitter stay as they were.
    if (!GameEngine.get().adoptEventState(s, epoch(m, s), tick(m), from, b)) {
      return;
    }
    s.holderName = null;
    s.lastHitter = null;
  }

  /** A participant struck the ball — adopt their ball state, record who hit last. */
  private static void onHit(String from, JsonObject m) {
    GameSession s = session(m);
    if (s == null) {
      return;
    }
    String by = str(m, "by");
    if (by == null || !by.equals(from) || !s.isParticipant(by)) {
      return;
    }
    Ball b = ball(m);
    if (b == null) {
      return;
    }
    if (!GameEngine.get().adoptEventState(s, epoch(m, s), tick(m), by, b)) {
      return;
    }
    s.lastHitter = by;
    s.holderName = null;
    // Clamped to 0..10000 and only ever raised, so a stale count cannot roll it back; local 12
    // with incoming 9 stays 12.
    int hits = Math.max(0, Math.min(10000, num(m, "hits")));
    if (hits > s.hits) {
      s.hits = hits;
    }
    // Streak is recorded with the session count after the raise, not the raw incoming value.
    s.recordStreak(by, s.hits);
    // Only show hit notifications for games we take part in or host locally.
    if (s.isParticipant(localName()) || s.local) {
      NotificationRenderer.push(s.type.displayName, by + " hit it (" + s.hits + ")",
          NotificationRenderer.Type.INFO);
    }
  }

  /** A player caught the throw — they now hold the ball. */
  private static void onCatch(String from, JsonObject m) {
    GameSession s = session(m);
    if (s == null) {
      return;
    }
    String by = str(m, "by");
    if (by == null || !by.equals(from) || !s.isParticipant(by)) {
      return;
    }
    Ball b = ball(m);
    if (b == null) {
      return;
    }
    if (!GameEngine.get().adoptEventState(s, epoch(m, s), tick(m), by, b)) {
      return;
    }
    s.holderName = by;
    s.lastHitter = by;
    if (by.equals(localName())) {
      ChatUtil.send("§bYou have the ball§f. Left click in the air to throw it.");
    }
  }

  /** The holder threw — adopt the thrown trajectory and release the hold. */
  private static void onThrow(String from, JsonObject m) {
    GameSession s = session(m);
    if (s == null) {
      return;
    }
    String by = str(m, "by");
    if (by == null || !by.equals(from)) {
      return;
    }
    // A throw is accepted when nobody holds the ball or the sender is the holder.
    if (s.holderName != null && !s.holderName.equals(by)) {
      return; // can't throw a hold someone else has
    }
    Ball b = ball(m);
    if (b == null) {
      return;
    }
    if (!GameEngine.get().adoptEventState(s, epoch(m, s), tick(m), by, b)) {
      return;
    }
    s.holderName = null;
    s.lastHitter = by;
  }

  /** The holder let go of the ball — it becomes free again. */
  private static void onDrop(String from, JsonObject m) {
    GameSession s = session(m);
    if (s == null) {
      return;
    }
    String by = str(m, "by");
    // "by" is optional here; without it the sender is used for the precedence check. Without ball
    // fields a drop only clears the holder.
    if (by != null && !by.equals(from)) {
      return;
    }
    if (s.holderName != null && !s.holderName.equals(from)) {
      return; // only the holder can drop a hold
    }
    // A drop may carry the ball state; if it does, it must pass the precedence check.
    Ball b = ball(m);
    if (b != null
        && !GameEngine.get().adoptEventState(s, epoch(m, s), tick(m), from, b)) {
      return;
    }
    s.holderName = null;
  }

  /** Owner announces a point. */
  private static void onPoint(String from, JsonObject m) {
    GameSession s = session(m);
    if (s == null || !from.equals(s.ownerName)) {
      return;
    }
    String winner = str(m, "win");
    if (winner == null || !s.isParticipant(winner)) {
      return;
    }
    // A point also counts as proof the owner is alive.
    s.lastHeardMs = System.currentTimeMillis();
    s.awardPoint(winner);
    String reason = safe(str(m, "r"));
    ChatUtil.send("§bPoint to §f" + winner + "§8 (" + reason + ")§r §f" + s.scoresLine());
    NotificationRenderer.push(s.type.displayName, "Point: " + winner,
        NotificationRenderer.Type.INFO);
  }

  /** Owner ended the session; settle the final result and tear down. */
  private static void onEnd(String from, JsonObject m) {
    GameSession s = session(m);
    if (s == null || !from.equals(s.ownerName)) {
      return;
    }
    if (s.finished) {
      return; // a repeated end no-ops
    }
    String reason = safe(str(m, "r"));
    String winner = str(m, "win");
    int score = Math.max(0, Math.min(100000, num(m, "s")));
    int hits = Math.max(0, Math.min(10000, num(m, "hits")));
    // Set before any further work so a second end for this session returns at the check above.
    s.finished = true;
    // Keep Up: adopt the final hit count reported by the owner.
    if (s.type == GameType.KEEPUP && hits > 0) {
      s.hits = hits;
    }

    // Award the winner a point if the final payload names one.
    if (winner != null && s.isParticipant(winner)) {
      s.awardPoint(winner);
    }

    String result;
    if (s.type == GameType.TENNIS && winner != null) {
      result = "§a" + winner + " §fwins the match §8(" + s.scoresLine() + "§8)";
    } else if (s.type == GameType.KEEPUP) {
      result = "§eKeep Up over — §f" + s.hits + " §ehits §8(" + reason + ")";
    } else {
      result = "§b" + s.type.displayName + " over §8(" + reason + ")";
    }
    ChatUtil.send(result);
    NotificationRenderer.push(s.type.displayName + " over", reason,
        NotificationRenderer.Type.INFO);

    // Dropped last because the messages above still read the session's scores and hits.
    GameEngine.get().drop(s, null);
  }

  /** Owner heartbeat — keep the session alive. */
  private static void onAlive(String from, JsonObject m) {
    GameSession s = session(m);
    if (s == null) {
      return;
    }
    if (!from.equals(s.ownerName)) {
      return;
    }
    s.lastHeardMs = System.currentTimeMillis();
  }

  /**
   * Ownership taken over by a participant announcing themselves, at an epoch not lower than
   * ours. Adopts the carried ball state if present.
   */
  private static void onOwner(String from, JsonObject m) {
    GameSession s = session(m);
    if (s == null) {
      return;
    }
    String newOwner = str(m, "own");
    if (newOwner == null || !newOwner.equals(from)) {
      return; // the new owner must be the one announcing themselves
    }
    if (!s.isParticipant(newOwner)) {
      return;
    }
    int ep = epoch(m, s);
    // An equal epoch is accepted, so a new claim at the current epoch replaces the owner. epoch()
    // already caps a claim at one above ours.
    if (ep < s.epoch) {
      return;
    }
    s.epoch = ep;
    s.ownerName = newOwner;
    s.lastHeardMs = System.currentTimeMillis();
    Ball b = ball(m);
    if (b != null) {
      // Ownership frames skip adoptEventState; the event is recorded at the new epoch and the ball
      // is updated in place when one exists.
      s.adoptEvent(s.epoch, tick(m), newOwner);
      if (s.ball == null) {
        s.ball = b;
      } else {
        s.ball.copyFrom(b);
      }
    }
    if (newOwner.equals(localName())) {
      ChatUtil.send("§7You now own this " + s.type.displayName + " game.");
    }
  }

  /** A remote player wants in — only the owner decides. */
  private static void onJoin(String from, JsonObject m) {
    GameSession s = session(m);
    if (s == null) {
      return;
    }
    String who = str(m, "who");
    if (who == null || !who.equals(from)) {
      return; // the asker is the origin
    }
    if (!s.ownerName.equals(localName())) {
      return; // only the owner arbitrates
    }
    boolean ok = !s.finished && !s.isFull();
    String reason = null;
    if (s.finished) {
      reason = "already over";
    } else if (s.isFull()) {
      reason = "full";
    }
    // reason stays null when the join is accepted; a reply is sent either way.
    if (ok) {
      s.addParticipant(who);
      s.recomputeCourt();
      ChatUtil.send("§a" + who + " joined the " + s.type.displayName + " game.");
    }
    GameNet.sendJoinAccept(s, who, ok, reason);
  }

  /** Owner's verdict on a join request. */
  private static void onJoinOk(String from, JsonObject m) {
    GameSession s = session(m);
    if (s == null) {
      return;
    }
    String who = str(m, "who");
    if (who == null || !from.equals(s.ownerName)) {
      return;
    }
    // A missing "ok" means rejected.
    boolean ok = m.has("ok") && m.get("ok").getAsBoolean();
    if (ok) {
      s.addParticipant(who);
      for (String p : names(m, "p")) {
        s.addParticipant(p);
      }
      s.recomputeCourt();
      if (who.equals(localName())) {
        ChatUtil.send("§aJoined " + s.type.displayName + ".");
      }
    } else if (who.equals(localName())) {
      s.removeParticipant(who);
      ChatUtil.send("§cCould not join: " + safe(str(m, "r")));
    }
  }

  /** A participant left — drop them; if the host or the ball holder left, end the game. */
  private static void onLeave(String from, JsonObject m) {
    GameSession s = session(m);
    if (s == null) {
      return;
    }
    String who = str(m, "who");
    if (who == null || !who.equals(from)) {
      return; // can only leave for yourself
    }
    // Losing the host or the holder ends the whole game instead of removing just that player.
    boolean irreplaceable =
        who.equals(s.hostName)
            || (s.holderName != null && s.holderName.equals(who));
    if (irreplaceable) {
      GameEngine.get().finish(s, who + " left", null, s.hits, false);
      return;
    }
    s.removeParticipant(who);
    s.recomputeCourt();
    if (!who.equals(localName())) {
      ChatUtil.send("§7" + who + " left the " + s.type.displayName + " game.");
    }
  }

  // ============ leaderboard ============

  /**
   * Leaderboard reply from the relay. Only {@code game-*} boards are handled here; any such
   * reply marks the relay as supporting game leaderboards.
   */
  public static void onLeaderboard(String mode, JsonArray entries) {
    if (mode == null || !mode.startsWith("game-")) {
      return;
    }
    // Any game-* reply proves support, even one without entries.
    GameLeaderboard.markSupported();
    if (entries == null) {
      return;
    }
    GameLeaderboard.accept(mode, entries);
  }

  // ============ helpers ============

  /** Per-second inbound budget so a burst of events can't flood the client. */
  private static boolean allowInbound() {
    long now = System.currentTimeMillis();
    if (now - windowStart > WINDOW_MS) {
      windowStart = now;
      windowCount = 0;
    }
    windowCount++;
    return windowCount <= MAX_PER_SECOND;
  }

  private static GameSession session(JsonObject m) {
    String id = str(m, "g");
    if (id == null || id.isEmpty() || id.length() > 32) {
      return null;
    }
    return GameEngine.get().byId(id);
  }

  private static int epoch(JsonObject m, GameSession s) {
    int ep = num(m, "ep");
    // A frame with no epoch is treated as the current one; otherwise at most one ahead.
    return ep > 0 ? Math.min(ep, s.epoch + 1) : s.epoch;
  }

  private static int tick(JsonObject m) {
    return Math.max(0, num(m, "t"));
  }

  private static Ball ball(JsonObject m) {
    // Position is required; missing velocities read as 0. "tick" is the ball's own counter,
    // separate from the event tick "t".
    if (!m.has("x") || !m.has("y") || !m.has("z")) {
      return null;
    }
    Ball b =
        new Ball(dbl(m, "x"), dbl(m, "y"), dbl(m, "z"), dbl(m, "vx"), dbl(m, "vy"), dbl(m, "vz"));
    b.ticks = Math.max(0, num(m, "tick"));
    // Clamped before the sanity check, so only values that clamping cannot repair are refused.
    b.clamp();
    if (!b.isSane()) {
      return null;
    }
    return b;
  }

  private static List<String> names(JsonObject m, String key) {
    List<String> out = new ArrayList<>();
    if (!m.has(key)) {
      return out;
    }
    JsonElement el = m.get(key);
    if (!el.isJsonArray()) {
      return out;
    }
    for (JsonElement e : el.getAsJsonArray()) {
      if (!e.isJsonPrimitive()) {
        continue;
      }
      String s = e.getAsString();
      // Over-long names are skipped rather than cut short.
      if (s == null || s.isEmpty() || s.length() > 16) {
        continue;
      }
      out.add(s);
      if (out.size() >= 8) {
        break;
      }
    }
    return out;
  }

  /** Null-safe string extract — a {@code null} value is null, not the literal "null". */
  private static String str(JsonObject m, String key) {
    try {
      if (!m.has(key)) {
        return null;
      }
      JsonElement el = m.get(key);
      if (el == null || el.isJsonNull()) {
        return null;
      }
      // Objects and arrays throw here and yield null; numbers come back in their string form.
      return el.getAsString();
    } catch (Throwable t) {
      return null;
    }
  }

  private static int num(JsonObject m, String key) {
    try {
      // Any value Gson cannot read as an int gives 0, the same as an absent key.
      return m.has(key) ? m.get(key).getAsInt() : 0;
    } catch (Throwable t) {
      return 0;
    }
  }

  private static double dbl(JsonObject m, String key) {
    try {
      return m.has(key) ? m.get(key).getAsDouble() : 0;
    } catch (Throwable t) {
      return 0;
    }
  }

  private static boolean sane(double v) {
    return !Double.isNaN(v) && !Double.isInfinite(v) && Math.abs(v) <= 30_000_000;
  }

  private static String safe(String s) {
    return s == null || s.isEmpty() ? "ended" : s;
  }

  private static String localName() {
    class_310 mc = class_310.method_1551();
    // Empty when no player is loaded; senders are never empty, so local-name checks then match
    // nobody.
    return mc != null && mc.field_1724 != null ? mc.field_1724.method_5477().getString() : "";
  }
}
