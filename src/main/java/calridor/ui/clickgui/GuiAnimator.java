package calridor.ui.clickgui;

import calridor.CalridorClient;
import calridor.module.Setting;

/**
 * The ClickGUI open/close animation system. All math here is pure (no GL / no render state
 * touched), so the GUI just feeds it stagger steps and applies the result (10 types + NONE offered).
 *  * A frame ({@link Frame}) carries what the GUI needs to draw an animated element: an alpha 0..1,
 *     a scale factor, a screen-space offset (px), and a chroma offset (px) used by glitch.
 *  * NONE -> every frame is {@link Frame#IDENTITY} and animates() is false (instant).
 *  * open()/beginClose() drives the wall-clock progress; a per-type ease turns it into the curve.
 *  * GLITCH uses hashed, time-quantised jitter.
 */
public class GuiAnimator {

    /** Choosable animation types. Must stay in sync with the {@code animationType} setting's modes. */
    public enum Type { FADE, BOUNCE, BUILD, SLIDE, FALL, ELASTIC, ZOOM, WAVE, SCATTER, GLITCH, NONE }
    
    /**
     * FAST scales close playback by the closespeed setting; NORMAL and INPUT both close at speed 1
     * here, and INPUT is only reported through inputClose().
     */
    public enum CloseMode { NORMAL, FAST, INPUT }

    /** How elements map to a stagger step: by index (default) or by grid position (WAVE). */
    public enum Order { INDEX, SPATIAL }

    
    private static final float DEFAULT_DURATION = 280f;
    private static final float MIN_DURATION = 60f;
    private static final float MAX_DURATION = 800f;
    private static final float DEFAULT_CLOSE_SPEED = 3f;
    private static final float MIN_CLOSE_SPEED = 1f;
    private static final float MAX_CLOSE_SPEED = 8f;

    /** ms between successive elements for staggering styles. */
    private static final float STAGGER = 45f;
    /**
     * Caps one element's stagger delay. At 45 ms per step the cap is reached near step 12.2, so
     * every element past that starts together.
     */
    private static final float MAX_STAGGER_MS = 550f;
    
    /**
     * A spatial step spans 0..7.5 (6 across, 1.5 down), so WAVE delays top out at 337.5 ms, under
     * the stagger cap, and run mainly along X.
     */
    private static final float SPATIAL_X_SPAN = 6f;
    private static final float SPATIAL_Y_SPAN = 1.5f;

    // Per-style travel distances (design px).
    private static final float SLIDE_DIST = 44f;
    private static final float FALL_DIST = 70f;
    private static final float WAVE_DIST = 26f;
    private static final float SCATTER_DIST = 140f;
    private static final float BUILD_DIST = 10f;
    private static final float GLITCH_AMP = 14f;
    private static final float GLITCH_CHROMA = 6f;
    /** ms a single glitch frame holds before re-rolling its jitter. */
    private static final long GLITCH_STEP_MS = 45L;

    /**
     * Lower bound for scale(), so a frame's scale never reaches zero or turns negative, whatever
     * the eased value.
     */
    private static final float MIN_SCALE = 0.05f;

    /**
     * Bounds for eased values that overshoot. outElastic peaks near 1.37 around t = 0.13, so the
     * upper bound trims it slightly.
     */
    private static final float EASE_MIN = -0.35f;
    private static final float EASE_MAX = 1.35f;
    
    /**
     * 0 means open() was never called; elapsed() then reports Float.MAX_VALUE, so every play reads
     * as finished.
     */
    private long startTime;
    private boolean closing;
    private float durationMs = DEFAULT_DURATION;
    private float closeSpeed = 1f;
    
    /**
     * Largest step passed to frame() since open(). It sets totalDelay(), so isDone() waits for the
     * last staggered element. beginClose() keeps it, so the close reverses the same span.
     */
    private float maxStep;
    
    /**
     * Type captured at open(); null until the first open(), and meanwhile type() reads the setting
     * live.
     */
    private Type active;
    
    public record Frame(float alpha, float scale, float offsetX, float offsetY, float chroma) {
        public static final Frame IDENTITY = new Frame(1f, 1f, 0f, 0f, 0f);
        public static final Frame HIDDEN = new Frame(0f, 1f, 0f, 0f, 0f);

        public Frame(float alpha, float scale, float offsetX, float offsetY) {
            this(alpha, scale, offsetX, offsetY, 0f);
        }

        /** true when the frame must be drawn through a transform. */
        public boolean hasTransform() {
            // Small tolerances, so float noise near the resting values doesn't force a transformed
            // draw.
            return Math.abs(scale - 1f) > 0.0005f || Math.abs(offsetX) > 0.01f || Math.abs(offsetY) > 0.01f;
        }

        public boolean hasFade() { return alpha < 0.999f; }

        /** fully down to nothing -> caller can skip drawing. */
        public boolean invisible() { return alpha <= 0.002f || scale <= 0.002f; }

        public boolean isIdentity() { return !hasTransform() && !hasFade(); }
    }

    /** Reset progress for a fresh open(). */
    public void open() {
        // Type and duration are captured once per open, so changing the settings mid-play doesn't
        // alter a running animation.
        active = readType();
        durationMs = readDuration();
        startTime = System.currentTimeMillis();
        closing = false;
        closeSpeed = 1f;
        maxStep = 0f;
    }

    /** Start the reverse play for a close. Idempotent. */
    public void beginClose() {
        // A second call would restart the clock and make the close jump, so repeats are ignored.
        if (closing) return;
        closing = true;
        // Only FAST gets the configured speed; any other mode resets it to 1.
        closeSpeed = (closeMode() == CloseMode.FAST) ? readCloseSpeed() : 1f;
        // Restarts the clock; reveal() then runs each element from 1 back to 0.
        startTime = System.currentTimeMillis();
    }

    public boolean isClosing() { return closing; }

    /** false -> NONE: the GUI should draw live with no animation. */
    public boolean animates() { return type() != Type.NONE; }

    /** true once the whole open/close play (including stagger tail) has finished. */
    public boolean isDone() {
        if (!animates()) return true;
        // Includes the stagger tail, e.g. 280 ms duration plus 180 ms total delay is done at 460
        // ms.
        return elapsed() >= duration() + totalDelay();
    }

    /** 0..1 progress of the whole play, for any curve a caller wants. */
    public float progress() {
        float span = duration() + totalDelay();
        // Guards the division for a zero or tiny span.
        return span <= 1f ? 1f : clamp01(elapsed() / span);
    }

    /** Reveal alpha applied to everything, NOT derived from the frame. */
    public float fade() {
        if (!animates()) return 1f;
        // Step 0 has no delay on open and the full total delay on close, so this global fade comes
        // in first and goes out last.
        return Ease.outQuad(reveal(0f));
    }

    /** How staggered elements are ordered: {@link Order#SPATIAL} for WAVE, {@link Order#INDEX} otherwise. */
    public Order order() { return type() == Type.WAVE ? Order.SPATIAL : Order.INDEX; }

    /** Spatial stagger step from a point and the screen size. */
    public float spatialStep(float x, float y, float screenW, float screenH) {
        // Math.max(1, size) avoids dividing by a zero screen size; out-of-screen points clamp to
        // the edges.
        float fx = clamp01(x / Math.max(1f, screenW));
        float fy = clamp01(y / Math.max(1f, screenH));
        return fx * SPATIAL_X_SPAN + fy * SPATIAL_Y_SPAN;
    }

    /** {@link #frame(float, int)} with a seed derived from the step. */
    public Frame frame(float step) {
        // Seeds step * 16, e.g. step 2.5 gives seed 40, so steps 1/16 apart get distinct seeds.
        return frame(step, Math.round(step * 16f));
    }

    /**
     * The transform frame for one element. {@code step} is its stagger position (use {@link #order()});
     * {@code seed} keeps SCATTER's directions and GLITCH's jitter stable per element.
     */
    public Frame frame(float step, int seed) {
        // Negative steps count as 0. maxStep grows only as frames are requested, so each element
        // must be framed for totalDelay() to cover it.
        float s = Math.max(0f, step);
        if (s > maxStep) maxStep = s;
        Type type = type();
        if (type == Type.NONE) return Frame.IDENTITY;
        
        float e = reveal(s);
        // Finished and not-yet-started elements skip the curve math.
        if (e >= 1f) return Frame.IDENTITY;
        if (e <= 0f) return Frame.HIDDEN;
        
        // Alpha follows the linear reveal through outQuad, not the type curve, so overshooting
        // curves never push it past 1.
        float fade = clamp01(Ease.outQuad(e));
        float t = clampEase(curve(type, e)); 
        // Remaining travel: 1 at the start, 0 at rest, negative while t overshoots, so offsets
        // cross past the rest point.
        float back = 1f - t;                 

        switch (type) {
            case FADE:    return new Frame(fade, 1f, 0f, 0f);
            case BOUNCE:  return new Frame(fade, scale(0.86f, t), 0f, 0f);
            // ZOOM starts larger than 1 and shrinks in; BOUNCE and ELASTIC start smaller and grow.
            case ZOOM:    return new Frame(fade, scale(1.35f, t), 0f, 0f); 
            case ELASTIC: return new Frame(fade, scale(0.60f, t), 0f, 0f); 
            case BUILD:   return new Frame(fade, scale(0.92f, t), 0f, back * BUILD_DIST);
            // SLIDE starts 44 px toward negative X, FALL 70 px toward negative Y, WAVE and BUILD
            // toward positive Y.
            case SLIDE:   return new Frame(fade, 1f, -back * SLIDE_DIST, 0f);                   
            case FALL:    return new Frame(fade, 1f, 0f, -back * FALL_DIST); 
            case WAVE:    return new Frame(fade, 1f, 0f, back * WAVE_DIST);
            case SCATTER: return scatter(seed, fade, t, back);                 
            case GLITCH:  return glitch(seed, fade, back);                      
            default:      return Frame.IDENTITY;
        }
    }

    /** The active animation type. */
    public Type configuredType() { return type(); }

    public float transitionDuration() { return readDuration(); }

    /** SCATTER falls back to BOUNCE when the transition is contained in a panel. */
    public static Type effectiveType(Type t, boolean contained) {
        // SCATTER travels 140 px, so a contained transition uses BOUNCE instead.
        return (t == Type.SCATTER && contained) ? Type.BOUNCE : t;
    }

    /**
     * View-transition frame: t 0->1 is forward.
     */
    public Frame transitionFrame(Type type, float t, int seed) {
        // Driven by the caller's t, not the clock, except GLITCH jitter. curve() still switches to
        // outQuad while a close is running.
        if (type == null || type == Type.NONE) return Frame.IDENTITY;
        float u = clamp01(t);
        float fade = clamp01(Ease.outQuad(u));
        float e = clampEase(curve(type, u));
        float back = 1f - e;

        switch (type) {
            case FADE:    return new Frame(fade, 1f, 0f, 0f);
            case BOUNCE:  return new Frame(fade, scale(0.90f, e), 0f, 0f);
            case ZOOM:    return new Frame(fade, scale(1.35f, e), 0f, 0f);
            case ELASTIC: return new Frame(fade, scale(0.70f, e), 0f, 0f);
            case BUILD:   return new Frame(fade, scale(0.94f, e), 0f, back * BUILD_DIST);
            case SLIDE:   return new Frame(fade, 1f, -back * SLIDE_DIST, 0f);
            case FALL:    return new Frame(fade, 1f, 0f, -back * FALL_DIST);
            case WAVE:    return new Frame(fade, 1f, 0f, back * WAVE_DIST);
            case SCATTER: return scatter(seed, fade, e, back);
            case GLITCH:  return glitch(seed, fade, back);
            default:      return Frame.IDENTITY;
        }
    }

    private Frame scatter(int seed, float fade, float t, float back) {
        // Same seed, same direction, so an element scatters the same way on every frame.
        float angle = hash(seed * 977 + 13) * (float) (Math.PI * 2);
        float dx = (float) Math.cos(angle) * SCATTER_DIST * back;
        float dy = (float) Math.sin(angle) * SCATTER_DIST * back;
        return new Frame(fade, scale(0.80f, t), dx, dy);
    }

    private Frame glitch(int seed, float fade, float back) {
        // Elapsed time is cut into 45 ms buckets, so the jitter holds still within one bucket and
        // re-rolls at the next.
        long step = (elapsed() <= 0f) ? 0L : (long) (elapsed() / GLITCH_STEP_MS);
        int mix = (int) (step * 31L) + seed * 7;

        // X jitter spans ±14 px at the start and Y only ±7 px; both shrink with back.
        float jx = (hash(mix) - 0.5f) * 2f * GLITCH_AMP * back;
        float jy = (hash(mix + 101) - 0.5f) * GLITCH_AMP * back;

        // About 22% of buckets dim. With back = 1 alpha becomes fade * 0.35, with back = 0.5 it
        // becomes fade * 0.675.
        float drop = (hash(mix + 7717) < 0.22f) ? 0.35f : 1f;
        float alpha = clamp01(fade * (1f - back * (1f - drop)));

        return new Frame(alpha, 1f, jx, jy, back * GLITCH_CHROMA);
    }

    private float reveal(float step) {
        if (!animates()) return 1f;
        float d = duration();
        // A duration of 1 ms or less snaps straight to the end state.
        if (d <= 1f) return closing ? 0f : 1f; 

        float delay;
        if (closing) {
            // Closing reverses the stagger: the highest step leaves first. With a total delay of
            // 180 ms, step 1 waits 180 - 45 = 135 ms.
            delay = totalDelay() - delayFor(step); 
        } else {
            delay = delayFor(step);
        }
        if (delay < 0f) delay = 0f;

        float t = clamp01((elapsed() - delay) / d);
        // Linear per-element progress; the ease is applied later in frame().
        return closing ? (1f - t) : t;
    }

    /** Whether this style staggers elements by their position (positional styles). */
    private boolean staggers() {
        Type t = type();
        // All other types move every element at once.
        return t == Type.BUILD || t == Type.FALL || t == Type.WAVE || t == Type.SCATTER;
    }

    private float delayFor(float step) {
        if (!staggers()) return 0f;
        // Step 3 gives 135 ms; step 20 would give 900 ms and is capped at 550.
        return Math.min(Math.max(0f, step) * STAGGER, MAX_STAGGER_MS);
    }

    private float totalDelay() { return delayFor(maxStep); }

    private float elapsed() {
        if (startTime == 0L) return Float.MAX_VALUE;
        float e = (System.currentTimeMillis() - startTime);
        // FAST close at speed 3 plays a 280 ms duration in about 93 ms of wall time.
        return closing ? e * closeSpeed : e;
    }

    private float duration() { return durationMs; }

    private Type type() {
        return active != null ? active : readType();
    }

    private Type readType() {
        Setting s = clickGuiSetting("animationType");
        if (s == null) return Type.FADE;
        try {
            String mode = s.getModeName();
            if (mode != null) {
                // Matches the mode name case-insensitively first. The numeric fallback below
                // indexes Type.values(), which is why the setting's modes must follow the enum
                // order.
                for (Type t : Type.values()) if (t.name().equalsIgnoreCase(mode)) return t;
            }
        } catch (Throwable ignored) {}
        Type[] all = Type.values();
        // Any index outside the enum falls back to FADE.
        int i = (int) Math.round(s.value);
        return (i >= 0 && i < all.length) ? all[i] : Type.FADE;
    }

    private float readDuration() {
        Setting s = clickGuiSetting("animationSpeed");
        if (s == null) return DEFAULT_DURATION;
        float v = (float) s.value;
        // Clamped to 60..800 ms; with no setting, 280.
        if (v < MIN_DURATION) return MIN_DURATION;
        return Math.min(v, MAX_DURATION);
    }

    /** Resolve a ClickGUI setting safely, tolerant of the module not being registered. */
    private static Setting clickGuiSetting(String id) {
        try {
            // Any failure while looking up the module becomes null, and callers then use their
            // defaults.
            calridor.module.Module m = CalridorClient.getInstance().getModuleManager().getModule("ClickGUI");
            return m == null ? null : m.getSetting(id);
        } catch (Throwable ignored) { return null; }
    }

    /** The configured close behaviour; tolerant of the module not being registered yet. */
    public static CloseMode closeMode() {
        Setting s = clickGuiSetting("closemode");
        if (s == null) return CloseMode.NORMAL;
        try {
            String mode = s.getModeName();
            if (mode != null) {
                for (CloseMode m : CloseMode.values()) if (m.name().equalsIgnoreCase(mode)) return m;
            }
        } catch (Throwable ignored) {}
        CloseMode[] all = CloseMode.values();
        // Same index fallback as readType(); out of range gives NORMAL.
        int i = (int) Math.round(s.value);
        return (i >= 0 && i < all.length) ? all[i] : CloseMode.NORMAL;
    }

    /** true when the configured close mode is INPUT. */
    public static boolean inputClose() { return closeMode() == CloseMode.INPUT; }

    private static float readCloseSpeed() {
        Setting s = clickGuiSetting("closespeed");
        if (s == null) return DEFAULT_CLOSE_SPEED;
        float v = (float) s.value;
        if (v < MIN_CLOSE_SPEED) return MIN_CLOSE_SPEED;
        return Math.min(v, MAX_CLOSE_SPEED);
    }

    private float curve(Type type, float e) {
        // While closing, every type uses outQuad, so no bounce, overshoot or elastic wobble plays
        // in reverse.
        if (closing) return Ease.outQuad(e);
        switch (type) {
            case BOUNCE:  return Ease.outBack(e);
            case ELASTIC: return Ease.outElastic(e);
            case SLIDE:   return Ease.outExpo(e);
            case FALL:    return Ease.outBounce(e);
            case ZOOM:    return Ease.outExpo(e);
            case BUILD:
            case WAVE:
            case SCATTER: return Ease.outCubic(e);
            default:      return Ease.outQuad(e);
        }
    }

    private static float scale(float from, float t) {
        // Goes from `from` at t = 0 to 1 at t = 1, e.g. from 0.86 at t = 0.5 gives 0.93.
        return Math.max(MIN_SCALE, from + (1f - from) * t);
    }
    
    private static float clampEase(float t) {
        if (t < EASE_MIN) return EASE_MIN;
        return Math.min(t, EASE_MAX);
    }
    
    /**
     * NaN maps to 0 rather than passing through.
     */
    static float clamp01(float v) { return (v < 0f || Float.isNaN(v)) ? 0f : Math.min(v, 1f); }

    static float lerp(float from, float to, float t) { return from + (to - from) * t; }

    private static float hash(int seed) {
        // Integer multiplies wrap by Java rules. The top 24 bits of h, divided by 2^24, give a
        // value in [0, 1).
        int h = seed * 0x9E3779B1;
        h ^= h >>> 15;
        h *= 0x85EBCA6B;
        h ^= h >>> 13;
        return (h >>> 8) / (float) (1 << 24);
    }

    /** Easing curves; the input is clamped to [0,1]. */
    static final class Ease {
        static float outQuad(float t) {
            t = clamp01(t);
            // t = 0.5 gives 0.75.
            return t * (2f - t);
        }

        static float outCubic(float t) {
            t = clamp01(t);
            float f = 1f - t;
            return 1f - f * f * f;
        }

        static float outExpo(float t) {
            t = clamp01(t);
            // The formula gives about 0.999 at t = 1, so 1 is returned exactly.
            return t >= 1f ? 1f : 1f - (float) Math.pow(2d, -10d * t);
        }

        static float outBack(float t) {
            t = clamp01(t);
            final float c1 = 1.70158f;
            final float c3 = c1 + 1f;
            float f = t - 1f;
            // Overshoots to about 1.10 near t = 0.58 before settling at 1.
            return 1f + c3 * f * f * f + c1 * f * f;
        }

        static float outElastic(float t) {
            t = clamp01(t);
            // Endpoints are exact, so the wobble never shows at rest.
            if (t <= 0f) return 0f;
            if (t >= 1f) return 1f;
            final float c4 = (float) (2 * Math.PI) / 3f;
            return (float) (Math.pow(2d, -10d * t) * Math.sin((t * 10d - 0.75d) * c4) + 1d);
        }

        static float outBounce(float t) {
            t = clamp01(t);
            final float n1 = 7.5625f;
            final float d1 = 2.75f;
            // Four parabola pieces split at 1/2.75, 2/2.75 and 2.5/2.75. The last one gives
            // 0.015625 + 0.984375 = 1 at t = 1.
            if (t < 1f / d1) {
                return n1 * t * t;
            } else if (t < 2f / d1) {
                t -= 1.5f / d1;
                return n1 * t * t + 0.75f;
            } else if (t < 2.5f / d1) {
                t -= 2.25f / d1;
                return n1 * t * t + 0.9375f;
            } else {
                t -= 2.625f / d1;
                return n1 * t * t + 0.984375f;
            }
        }

        private Ease() {}
    }
}
