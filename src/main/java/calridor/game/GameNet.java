/*
 * Builds JSON game messages and hands them to ServerBridge.sendJson, but only while canSend allows
 * it: no throttle deadline is pending and the bridge backlog is under MAX_QUEUED. Session events
 * go through send, which writes the shared header (session id, mode key, event name, epoch, next
 * sequence number, tick) and then lets each sender's lambda add its own fields. Score and
 * leaderboard requests build their own smaller messages but check the same gate. onSlowDown and
 * throttled share one static deadline, so any caller's slow-down pauses every sender.
 */
package calridor.game;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.function.Consumer;

import calridor.module.client.ServerBridge;

/**
 * Every outbound game envelope, funnelled through the throttle armed by
 * {@link #onSlowDown()} AND the {@link ServerBridge#pendingCount()} backlog
 * cap.
 *
 * <p>Every session event carries the session epoch, a monotonic sequence
 * number and the current tick.
 */
public final class GameNet {

    /** How long sending stays off after {@link #onSlowDown()}. */
    private static final long THROTTLE_MS = 11_000L;

    /** Do not add to a backlog this deep. */
    private static final int MAX_QUEUED = 60;

    /**
     * Volatile so a deadline set on one thread is seen by senders on another; the initial 0 is
     * always in the past, so nothing starts throttled.
     */
    private static volatile long throttledUntilMs = 0L;

    private GameNet() {}

    /**
     * A repeat call moves the deadline rather than adding to it: a call at 1000 ms and another at
     * 5000 ms leave sending off until 16000 ms.
     */
    public static void onSlowDown() { throttledUntilMs = System.currentTimeMillis() + THROTTLE_MS; }
    public static boolean throttled()   { return System.currentTimeMillis() < throttledUntilMs; }

    public static boolean canSend() {
        if (throttled()) return false;
        // Strict less-than: 59 pending messages still allow a send, 60 block it.
        return ServerBridge.pendingCount() < MAX_QUEUED;
    }

    private static boolean send(GameSession s, String event, Consumer<JsonObject> body) {
        // Returning here, before seq is incremented, means a blocked event uses up no sequence
        // number.
        if (s == null || !canSend()) return false;
        JsonObject m = new JsonObject();
        m.addProperty("type", "game");
        m.addProperty("g", s.id);
        m.addProperty("k", s.type.wireKey);
        m.addProperty("e", event);
        m.addProperty("ep", s.epoch);
        // Pre-increment, so a session whose seq starts at 0 sends q=1 first; the counter advances
        // even if sendJson then fails.
        m.addProperty("q", ++s.seq);
        m.addProperty("t", s.tick);
        // The body runs after the header, so any key it writes with a header name would replace
        // that header value.
        body.accept(m);
        return ServerBridge.sendJson(m);
    }

    private static void ball(JsonObject m, Ball b) {
        // With no ball the position and velocity keys are left out entirely rather than sent as
        // zeros.
        if (b == null) return;
        m.addProperty("x", b.x); m.addProperty("y", b.y); m.addProperty("z", b.z);
        m.addProperty("vx", b.vx); m.addProperty("vy", b.vy); m.addProperty("vz", b.vz);
    }

    private static void names(JsonObject m, String key, Iterable<String> names) {
        JsonArray a = new JsonArray();
        for (String n : names) a.add(n);
        m.add(key, a);
    }

    // ---- Senders: each names what the event MEANS. ----

    public static boolean sendSpawn(GameSession s) {
        return send(s, "spawn", m -> {
            m.addProperty("w", s.worldKey);
            m.addProperty("host", s.hostName);
            m.addProperty("own", s.ownerName);
            m.addProperty("ox", s.originX); m.addProperty("oy", s.originY); m.addProperty("oz", s.originZ);
            names(m, "p", s.participants);
            ball(m, s.ball);
        });
    }

    public static boolean sendSpawnBall(GameSession s) {
        return send(s, "serve", m -> ball(m, s.ball));
    }

    public static boolean sendHit(GameSession s, String by, Ball b) {
        // The hit count comes from the session, while position and velocity come from b, which
        // need not be s.ball.
        return send(s, "hit", m -> { m.addProperty("by", by); m.addProperty("hits", s.hits); ball(m, b); });
    }

    public static boolean sendCatch(GameSession s, String by, Ball b) {
        return send(s, "catch", m -> { m.addProperty("by", by); ball(m, b); });
    }

    public static boolean sendThrow(GameSession s, String by, Ball b) {
        return send(s, "throw", m -> { m.addProperty("by", by); ball(m, b); });
    }

    public static boolean sendDrop(GameSession s, String by, Ball b) {
        return send(s, "drop", m -> { m.addProperty("by", by); ball(m, b); });
    }

    public static boolean sendOutcome(GameSession s, String event, String reason, String winner, int streak) {
        return send(s, event, m -> {
            m.addProperty("own", s.ownerName);
            // reason and winner are omitted when null; streak and hits are always present.
            if (reason != null) m.addProperty("r", reason);
            if (winner != null) m.addProperty("win", winner);
            m.addProperty("s", streak);
            m.addProperty("hits", s.hits);
        });
    }

    public static boolean sendAlive(GameSession s) {
        return send(s, "alive", m -> m.addProperty("own", s.ownerName));
    }

    public static boolean sendOwner(GameSession s, String newOwner) {
        return send(s, "owner", m -> { m.addProperty("own", newOwner); ball(m, s.ball); });
    }

    public static boolean sendJoin(GameSession s, String who) {
        return send(s, "join", m -> m.addProperty("who", who));
    }

    public static boolean sendJoinAccept(GameSession s, String who, boolean accepted, String reason) {
        return send(s, "join-ok", m -> {
            m.addProperty("who", who);
            m.addProperty("ok", accepted);
            if (reason != null) m.addProperty("r", reason);
            names(m, "p", s.participants);
        });
    }

    public static boolean sendLeave(GameSession s, String who) {
        return send(s, "leave", m -> m.addProperty("who", who));
    }

    /** Submit a score to the global board, capped at 100 000. */
    public static boolean sendScore(GameType type, int streak) {
        // Non-positive streaks are dropped, and larger ones are capped: a streak of 250000 is sent
        // as 100000.
        if (type == null || streak <= 0 || !canSend()) return false;
        JsonObject m = new JsonObject();
        m.addProperty("type", "game");
        // Score messages use the fixed "score" as g and carry no epoch, sequence number or tick.
        m.addProperty("g", "score");
        m.addProperty("k", type.wireKey);
        m.addProperty("e", "score");
        m.addProperty("board", GameLeaderboard.board(type));
        m.addProperty("v", Math.min(100_000, streak));
        return ServerBridge.sendJson(m);
    }

    /** Ask the server for a leaderboard snapshot. */
    public static boolean requestLeaderboard(String mode) {
        if (!canSend()) return false;
        JsonObject m = new JsonObject();
        m.addProperty("type", "lb");
        m.addProperty("mode", mode);
        return ServerBridge.sendJson(m);
    }
}
