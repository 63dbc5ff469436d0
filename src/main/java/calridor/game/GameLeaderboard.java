package calridor.game;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import calridor.module.client.ServerBridge;

/**
 * A small client-side cache of the game leaderboards, fed by the relay's leaderboard
 * replies (see {@link GameNet#requestLeaderboard}), plus detection of whether the relay
 * supports them at all.
 */
public final class GameLeaderboard {

  /** One ranked row. */
  public record Row(String name, int total) {}

  /** The relay-detection state machine behind {@link #relay}. */
  public enum Relay {
    /** No proof either way yet — still probing. */
    UNKNOWN,
    /** The relay answered a leaderboard request. */
    READY,
    /** Probes went unanswered. */
    OUTDATED
  }

  /** Per-game board modes. */
  public static final String BOARD_KEEPUP = board(GameType.KEEPUP);

  public static final String BOARD_TENNIS = board(GameType.TENNIS);
  public static final String BOARD_CATCH = board(GameType.CATCH);

  private static final Map<String, List<Row>> BOARDS = new ConcurrentHashMap<>();
  private static final Map<String, Long> FETCHED_AT = new ConcurrentHashMap<>();
  private static final long REFRESH_MS = 15_000;

  // ---- relay capability detection ----

  /** How long to wait for a probe reply before retrying. */
  private static final long PROBE_TIMEOUT_MS = 4_000;

  /** Total attempts before a silent relay is labelled outdated. */
  private static final int MAX_PROBE_ATTEMPTS = 2;

  private static volatile Relay relay = Relay.UNKNOWN;
  private static volatile long probeSentAtMs;
  private static volatile int probeAttempts;
  private static volatile boolean outdatedWarned;

  private GameLeaderboard() {
  }

  /** The leaderboard mode key for a game: {@code game-<key>}. */
  public static String board(GameType type) {
    return "game-" + type.wireKey;
  }

  /** The detection state. */
  public static Relay relay() {
    return relay;
  }

  public static boolean relayOutdated() {
    return relay == Relay.OUTDATED;
  }

  /**
   * Keeps the capability probe going while the state is unknown and a server connection is
   * up. A relay that never answers is tagged as outdated once the attempts run out.
   */
  public static void tick() {
    if (relay != Relay.UNKNOWN) {
      return;
    }
    if (!ServerBridge.isConnected()) {
      return;
    }
    long now = System.currentTimeMillis();
    // 0 means no probe has been sent since the last reset.
    if (probeSentAtMs == 0) {
      sendProbe(now);
      return;
    }
    if (now - probeSentAtMs < PROBE_TIMEOUT_MS) {
      return;
    }
    // With a 4 s timeout and 2 attempts: first probe at t, second at t+4 s or later, OUTDATED at
    // t+8 s or later.
    if (probeAttempts >= MAX_PROBE_ATTEMPTS) {
      relay = Relay.OUTDATED;
      return;
    }
    sendProbe(now);
  }

  private static void sendProbe(long now) {
    // Request not sent? Stay UNKNOWN and probe again next tick.
    if (!GameNet.requestLeaderboard(GameLeaderboard.BOARD_KEEPUP)) {
      return;
    }
    probeAttempts++;
    probeSentAtMs = now;
  }

  /** A game leaderboard reply arrived — the relay supports game leaderboards. */
  public static void markSupported() {
    relay = Relay.READY;
  }

  /**
   * Gives an {@link Relay#OUTDATED} relay a fresh probe. Does nothing in any other state.
   */
  public static void recheckIfOutdated() {
    if (relay != Relay.OUTDATED) {
      return;
    }
    // Clearing the send time makes the next tick probe at once.
    relay = Relay.UNKNOWN;
    probeSentAtMs = 0;
    probeAttempts = 0;
  }

  /** Consumes the one-shot "outdated relay" notice flag; true at most once. */
  public static boolean takeOutdatedWarning() {
    if (relay == Relay.OUTDATED && !outdatedWarned) {
      // Never cleared, so the notice is not shown again after a recheck goes OUTDATED again.
      outdatedWarned = true;
      return true;
    }
    return false;
  }

  /**
   * Requests a board, at most once per {@link #REFRESH_MS} unless forced. The reply flows
   * back through {@code GameEvents.onLeaderboard} into {@link #accept}.
   */
  public static void request(String mode, boolean force) {
    if (mode == null) {
      return;
    }
    long now = System.currentTimeMillis();
    Long last = FETCHED_AT.get(mode);
    if (!force && last != null && now - last < REFRESH_MS) {
      return;
    }
    // Stamped before sending, so an unanswered or failed request also waits 15 s unless forced.
    FETCHED_AT.put(mode, now);
    GameNet.requestLeaderboard(mode);
  }

  /** Requests every board (Keep Up / Tennis / Catch). */
  public static void requestAll(boolean force) {
    request(BOARD_KEEPUP, force);
    request(BOARD_TENNIS, force);
    request(BOARD_CATCH, force);
  }

  /** Stores a board response, normalised to {@code (name, total)} rows, at most ten. */
  public static void accept(String mode, JsonArray entries) {
    GameLeaderboard.markSupported();
    List<Row> rows = new ArrayList<>();
    for (JsonElement el : entries) {
      if (!el.isJsonObject()) {
        continue;
      }
      JsonObject o = el.getAsJsonObject();
      // A missing or null name becomes "?", which passes the length check below.
      String name = o.has("name") && !o.get("name").isJsonNull() ? o.get("name").getAsString() : "?";
      // Accept either 'total' or 'best'; entries with malformed numbers are skipped.
      int total;
      try {
        total =
            o.has("total") ? o.get("total").getAsInt()
                : o.has("best") ? o.get("best").getAsInt() : 0;
      } catch (Throwable t) {
        continue;
      }
      if (name == null || name.isEmpty() || name.length() > 16) {
        continue;
      }
      rows.add(new Row(name, total));
      // The limit of ten counts kept rows only; skipped entries do not use it up.
      if (rows.size() >= 10) {
        break;
      }
    }
    // Replaces the whole board with an unmodifiable copy, so callers of rows() cannot change the
    // cache.
    BOARDS.put(mode, List.copyOf(rows));
    FETCHED_AT.put(mode, System.currentTimeMillis());
  }

  /** The cached rows for a mode; empty when never received. */
  public static List<Row> rows(String mode) {
    List<Row> rows = BOARDS.get(mode);
    return rows == null ? List.of() : rows;
  }

  /** The named player's total in the cached board, or 0 if absent. */
  public static int best(String mode, String name) {
    if (name == null) {
      return 0;
    }
    for (Row r : rows(mode)) {
      // Names match regardless of case; the first match wins.
      if (r.name().equalsIgnoreCase(name)) {
        return r.total();
      }
    }
    return 0;
  }

  /** @return true if the mode has ever had a response. */
  public static boolean hasData(String mode) {
    return BOARDS.containsKey(mode);
  }
}
