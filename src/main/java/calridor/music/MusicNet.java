/*
 * Builds small JSON frames for a jam and hands each to ServerBridge.sendJson, returning its
 * result. Every frame comes from base, which sets type "music" and the event name under "e". Most
 * frames also carry the jam identifier. A back-off gate is set by onSlowDown and read through
 * throttled and canSend. The send methods do not consult that gate themselves, so callers that
 * want the limits must check canSend first.
 */
package calridor.music;

import com.google.gson.JsonObject;

import calridor.module.client.ServerBridge;

/**
 * Wire events for music together, sent as {@code type:"music"} JSON frames through
 * {@link ServerBridge}.
 */
public final class MusicNet {

    /** How long to hold off sending after a slow-down. */
    private static final long THROTTLE_MS = 11_000L;

    /** Sending stops once this many frames are already queued. */
    private static final int MAX_QUEUED = 40;

    /**
     * Deadline in epoch milliseconds; volatile so a deadline set on one thread is seen by checks
     * on another.
     */
    private static volatile long throttledUntilMs;

    private MusicNet() { }

    /** A {@code slow-down} means back off for a while. */
    public static void onSlowDown() {
        // Each signal resets the deadline to 11 seconds from now rather than adding to it: a
        // signal at t=5,000 ms blocks until t=16,000 ms.
        throttledUntilMs = System.currentTimeMillis() + THROTTLE_MS;
    }

    public static boolean throttled() {
        return System.currentTimeMillis() < throttledUntilMs;
    }

    /** False while throttled or while too many frames are already queued. */
    public static boolean canSend() {
        // Refused while the deadline has not passed or when ServerBridge reports 40 or more frames
        // pending.
        return !throttled() && ServerBridge.pendingCount() < MAX_QUEUED;
    }

    public static boolean sendHello() {
        JsonObject m = base("hello");
        return ServerBridge.sendJson(m);
    }

    public static boolean sendInvite(String jam, String player) {
        JsonObject m = base("invite");
        m.addProperty("jam", jam);
        m.addProperty("to", player);
        return ServerBridge.sendJson(m);
    }

    public static boolean sendInviteOk(String jam, String host, boolean accepted) {
        JsonObject m = base("invite-ok");
        m.addProperty("jam", jam);
        m.addProperty("to", host);
        m.addProperty("ok", accepted);
        return ServerBridge.sendJson(m);
    }

    public static boolean sendSync(String jam, MusicTrack track, long atMs, boolean playing, int seq) {
        JsonObject m = base("sync");
        m.addProperty("jam", jam);
        m.addProperty("track", track.key());
        m.addProperty("title", track.title());
        m.addProperty("kind", track.kind() == MusicTrack.Kind.IMPORTED ? "imported" : "vanilla");
        // Negative positions are clamped to 0, so an at of -250 is sent as 0.
        m.addProperty("at", Math.max(0, atMs));
        m.addProperty("playing", playing);
        m.addProperty("seq", seq);
        if (track.kind() == MusicTrack.Kind.IMPORTED) {
            // Imported track keys are the file's SHA-256, so the same value is also sent under
            // sha; vanilla frames omit it.
            m.addProperty("sha", track.key());
        }
        return ServerBridge.sendJson(m);
    }

    public static boolean sendStop(String jam) {
        JsonObject m = base("stop");
        m.addProperty("jam", jam);
        return ServerBridge.sendJson(m);
    }

    public static boolean sendLeave(String jam) {
        JsonObject m = base("leave");
        m.addProperty("jam", jam);
        return ServerBridge.sendJson(m);
    }

    public static boolean sendEnd(String jam) {
        JsonObject m = base("end");
        m.addProperty("jam", jam);
        return ServerBridge.sendJson(m);
    }

    private static JsonObject base(String event) {
        JsonObject m = new JsonObject();
        m.addProperty("type", "music");
        m.addProperty("e", event);
        return m;
    }
}
