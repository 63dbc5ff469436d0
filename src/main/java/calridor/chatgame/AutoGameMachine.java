package calridor.chatgame;

import java.util.Random;

/**
 * The response timetable. After a question locks it optionally waits for the
 * player to stand still, spends a jittered think time, "types" the answer and
 * may deliberately answer wrong once and then correct itself.
 *
 * <p>It is pure and driven by the caller's clock, with no dependency on a
 * Minecraft world.
 */
public final class AutoGameMachine {

    /** Re-asks of the same question inside this window are ignored. */
    public static final long DEDUP_MS = 1500L;
    /** A sample gap larger than this means the stillness reading is not trusted. */
    public static final long STILL_STALE_MS = 250L;

    public enum State { IDLE, WAIT_STILL, THINK, TYPE, RETRY_WAIT }

    /** A message to send, its attempt number, and whether it is the correct answer. */
    public record Send(String text, int attempt, boolean correct) {}

    /** The humanisation knobs. Times are means; {@link #jitterPct} spreads them. */
    public static final class Timings {
        public long thinkMs;
        public long typingMsPerChar;
        public int jitterPct;
        public int missPct;
        public boolean retry;
        public long retryDelayMs;
    }

    private State state = State.IDLE;
    private ChatQuestion question;
    private String correct;
    private String decoy;          // plausible wrong answer, never blank when set
    private boolean willMiss;      // this game intentionally answers wrong once
    private boolean retrying;      // a wrong first answer earns a correction
    private int attempts;
    private String lastKey;        // de-dup of repeats of one question
    private long lastSeenAt;
    private long stillSince = -1;
    // When the last sample was taken. Initialised far in the past so the very
    // first sample reads as stale.
    private long lastSampleAt = Long.MIN_VALUE / 2;
    private long phaseAt;

    // jittered timetable, fixed when a question locks
    private long thinkMs;
    private long typingMsPerChar;
    private long retryDelayMs;

    private final Random rng;

    public AutoGameMachine() {
        this(new Random());
    }

    public AutoGameMachine(Random rng) {
        this.rng = rng;
    }

    /** Re-seed the random source in place. */
    public void seed(long seed) {
        rng.setSeed(seed);
    }

    /**
     * Accept a question from chat. Returns false for a missing answer or a
     * same-question re-ask inside the de-dup window, true when it locks.
     */
    public boolean onQuestion(ChatQuestion q, long now, String answer, String decoy, Timings t) {
        if (q == null || answer == null || answer.isBlank()) return false;

        String key = q.key();
        if (key.equals(lastKey) && now - lastSeenAt < DEDUP_MS) return false;
        lastKey = key;
        lastSeenAt = now;

        question = q;
        correct = answer.trim();
        this.decoy = (decoy == null || decoy.isBlank() || decoy.trim().equalsIgnoreCase(correct))
                ? null : decoy.trim();
        attempts = 0;
        willMiss = this.decoy != null && t != null && t.missPct > 0
                && rng.nextInt(100) < t.missPct;
        retrying = willMiss && t != null && t.retry;

        if (t == null) {
            thinkMs = typingMsPerChar = retryDelayMs = 0;
        } else {
            thinkMs = jitter(t.thinkMs, t.jitterPct);
            typingMsPerChar = Math.max(0, jitter(t.typingMsPerChar, t.jitterPct));
            retryDelayMs = Math.max(0, t.retryDelayMs);
        }

        state = State.WAIT_STILL;
        phaseAt = now;
        return true;
    }

    /**
     * Advance the timetable one tick.
     *
     * @param now        current time, on the same timebase as earlier calls
     * @param still      whether the player is standing still this tick
     * @param minStillMs how long to hold still before thinking starts
     * @param onlyStill  whether the timetable waits on stillness at all
     * @return the message to send this tick, or null for "keep waiting"
     */
    public Send tick(long now, boolean still, long minStillMs, boolean onlyStill) {
        boolean fresh = now - lastSampleAt <= STILL_STALE_MS;
        if (still && fresh) {
            if (stillSince < 0) stillSince = now;
        } else {
            stillSince = -1;
        }
        lastSampleAt = now;

        switch (state) {
            case IDLE:
                return null;

            case WAIT_STILL:
                // Wait until the player has been still for at least minStillMs.
                if (onlyStill && (stillSince < 0 || now - stillSince < minStillMs)) return null;
                state = State.THINK;
                phaseAt = now;
                return null;

            case THINK:
                if (now - phaseAt < thinkMs) return null;
                state = State.TYPE;
                phaseAt = now;
                return null;

            case TYPE: {
                String first = willMiss ? decoy : correct;
                boolean firstIsCorrect = !willMiss;
                long typing = Math.max(1, first.length() * typingMsPerChar);
                if (now - phaseAt < typing) return null;
                Send send = new Send(first, ++attempts, firstIsCorrect);
                if (retrying) {
                    state = State.RETRY_WAIT;
                    phaseAt = now;
                } else {
                    finish();
                }
                return send;
            }

            case RETRY_WAIT:
                if (now - phaseAt < retryDelayMs) return null;
                {
                    Send fix = new Send(correct, attempts + 1, true);
                    finish();
                    return fix;
                }

            default:
                return null;
        }
    }

    /** Clear everything, including the stillness and de-dup state. */
    public void reset() {
        finish();
        stillSince = -1;
        lastKey = null;
        lastSeenAt = 0;
    }

    private void finish() {
        state = State.IDLE;
        question = null;
        correct = null;
        decoy = null;
        willMiss = false;
        retrying = false;
        attempts = 0;
    }

    /** Scale base by a ±jitterPct% spread, never negative. */
    private long jitter(long base, int jitterPct) {
        int pct = Math.max(0, Math.min(100, jitterPct));
        if (pct == 0 || base == 0) return Math.max(0, base);
        long spread = base * pct / 100;
        return Math.max(0, base - spread + rng.nextLong(2 * spread + 1));
    }

    public State state() { return state; }
    public ChatQuestion question() { return question; }
    public int attempts() { return attempts; }
    public long stillSince() { return stillSince; }
}
