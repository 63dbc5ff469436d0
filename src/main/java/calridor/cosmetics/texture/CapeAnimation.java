package calridor.cosmetics.texture;

import java.util.function.Supplier;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_310;

/**
 * A {@link class_1043} whose image is swapped between frames of a vertical
 * strip, restamping the same GPU texture that the cape's RenderType samples.
 *
 * <p>Frames are read from a vertical sprite-sheet of width {@code frameW}
 * and height {@code N*frameH}, following a sequence of frame indices and
 * durations.
 *
 * <p>Stamp-on-change semantics make it safe to call {@link #advanceTo}
 * once per frame.
 */
public class CapeAnimation extends class_1043 {

    private final class_1011 strip;
    private final int frameWidth;
    private final int frameHeight;
    private final int frameCount;
    private final int[] seqIndices;       // frame index per keyframe segment
    private final int[] seqTimes;         // duration of each segment
    private final int totalDuration;      // modulo cycle length
    private final int startTick;

    /** Last frame stamped — guard against redundant GPU uploads. */
    private int lastFrame = -1;
    /** Rate-limiter for the error branch so a broken strip doesn't spam stack traces. */
    private long lastFailureLog;
    /** After enough consecutive failures, the caller replaces this instance. */
    private int consecutiveFailures;

    public CapeAnimation(Supplier<String> name, class_1011 strip,
                         int frameWidth, int frameHeight,
                         int[] seqIndices, int[] seqTimes,
                         int startTick) {
        // The texture image is one frame in size. Strip frames are copied into it.
        super(name, new class_1011(frameWidth, frameHeight, true));
        this.strip = strip;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        // Rows left below the last whole frame are ignored. A 64-pixel strip with 16-pixel frames
        // gives 4. The count is never below 1.
        this.frameCount = Math.max(1, strip.method_4323() / frameHeight);
        this.seqIndices = seqIndices;
        this.seqTimes = seqTimes;
        this.startTick = startTick;
        int sum = 0;
        for (int t : seqTimes) sum += t;
        // At least 1, so floorMod never divides by zero when the durations are empty or sum to
        // zero.
        this.totalDuration = Math.max(1, sum);
        // Prime with the first frame of the sequence so the texture holds
        // valid pixels before any tick fires.
        advanceTo(startTick);
    }

    /** Total number of frames in the underlying strip. */
    public int getFrameCount() { return frameCount; }

    /** True once enough consecutive failures have accumulated to warrant replacement. */
    public boolean needsReload() { return consecutiveFailures >= 5; }

    /**
     * Set the visible frame based on elapsed ticks since {@link #startTick}.
     * Does nothing off the render thread or if the frame hasn't changed.
     */
    public void advanceTo(int gameTick) {
        if (!class_310.method_1551().method_18854()) return;
        try {
            // floorMod keeps this non-negative when gameTick is before startTick. For example, -3
            // with a cycle of 10 gives 7.
            int elapsed = Math.floorMod(gameTick - startTick, totalDuration);
            // Wraps sequence indices that fall outside the strip back into range.
            int frame = Math.floorMod(frameAt(elapsed), frameCount);
            if (frame == lastFrame) return;
            strip.method_47594(this.method_4525(),
                    0, frame * frameHeight,
                    0, 0, frameWidth, frameHeight,
                    false, false);
            method_4524();
            lastFrame = frame;
            // Only a successful copy resets the count, so needsReload means five failures in a
            // row.
            consecutiveFailures = 0;
        } catch (Exception e) {
            consecutiveFailures++;
            // rate-limit the error output so a broken strip can't spam it
            // every frame. Stack traces are only printed in developer mode.
            long now = System.currentTimeMillis();
            // Failures are still counted every frame. Only the output is limited to once per two
            // seconds.
            if (now - lastFailureLog > 2_000) {
                lastFailureLog = now;
                if (calridor.module.Module.isDeveloperMode())
                    e.printStackTrace();
            }
        }
    }

    /** Map elapsed tick to strip row index by walking the keyframe segments. */
    private int frameAt(int elapsedTick) {
        int t = elapsedTick;
        for (int i = 0; i < seqTimes.length; i++) {
            // With times {5,3} and indices {0,2}, elapsed 6 falls in the second segment and gives
            // row 2.
            if (t < seqTimes[i]) return seqIndices[i];
            t -= seqTimes[i];
        }
        return seqIndices[seqIndices.length - 1];
    }
}
