package calridor.voice;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import net.minecraft.class_310;

import calridor.util.Log;

/**
 * Per-speaker rolling PCM buffer for SVClip.
 *
 * <p>Frames arrive via {@link #onFrame} (other players) and {@link #onSelfFrame} (the player's own mic).
 * They are kept per speaker in a short list of segments and trimmed to the configured window. A speaker
 * is split into a fresh segment after {@link #SEGMENT_GAP_NANOS} of silence; those silent gaps are padded
 * back in at export, so every track stays aligned to the same timeline.
 *
 * <p>Thread model: a single {@link #lock} guards the segment lists. Clip encoding happens on a single
 * background worker. A bad frame is dropped rather than thrown back to the caller.
 */
public final class VoiceClipRecorder {

    /** Sample rate of all buffered audio. */
    public static final int SAMPLE_RATE = 48_000;

    /** A pause this long starts a new segment for that speaker, splitting the track into chunks. */
    private static final long SEGMENT_GAP_NANOS = 150_000_000L;
    /** Largest plausible voice frame: 2 s at 48 kHz. */
    private static final int MAX_FRAME_SAMPLES = 48_000 * 2;
    /** One segment is capped at this many samples (15 s). */
    public static final int MAX_SEGMENT_SAMPLES = 48_000 * 15;
    /** Maximum speakers tracked at once. A fresh speaker evicts the one heard from least recently. */
    private static final int MAX_CHANNELS = 32;
    /** Distinct-speaker diagnostic set is capped. */
    private static final int MAX_SEEN = 1024;
    /** Extra retention past the window. */
    private static final long SLACK_NANOS = 1_000_000_000L;

    /**
     * A single shared instance, so every capture path and export sees the same buffer.
     */
    private static final VoiceClipRecorder INSTANCE = new VoiceClipRecorder();

    public static VoiceClipRecorder get() {
        return INSTANCE;
    }

    /** One speaker's stitched audio. {@code pcm} spans the whole window and is silence-padded. */
    public record Track(String name, UUID id, boolean self, short[] pcm, long samples) {
        public double seconds() {
            return samples / (double) SAMPLE_RATE;
        }
    }

    /**
     * A snapshot of the buffered audio. {@code fromNanos}/{@code toNanos} are the span it covers, which lets
     * two snapshots be checked against each other for overlap.
     */
    public record Snapshot(int seconds, List<Track> tracks, double speechSeconds, long fromNanos, long toNanos) {
        public boolean empty() {
            return tracks.isEmpty();
        }
    }

    /** One speaker's buffered speech length. */
    public record Speech(UUID id, String name, boolean self, double seconds) {}

    /** Gets each finished utterance for live detection; set via {@link #setSink(Sink)}. */
    public interface Sink {
        void onUtterance(UUID speaker, String name, boolean self, short[] pcm, long startNanos, long endNanos);
    }

    /** A run of frames from one speaker with no long gap inside it. */
    private static final class Segment {
        long startNanos; // timestamp of the first sample
        long endNanos; // timestamp of the most recent sample
        short[] data;
        int length; // valid samples in {@code data}

        Segment(long startNanos, short[] first) {
            this.startNanos = startNanos;
            this.endNanos = startNanos;
            // At least 1024 samples, so small first frames don't force an immediate regrow.
            this.data = new short[Math.max(1024, first.length)];
            System.arraycopy(first, 0, this.data, 0, first.length);
            this.length = first.length;
        }

        Segment(long startNanos) {
            this.startNanos = startNanos;
            this.endNanos = startNanos;
            this.data = new short[1024];
            this.length = 0;
        }

        void append(short[] frame, long now) {
            if (length + frame.length > data.length) {
                int next = data.length;
                while (next < length + frame.length) next <<= 1;
                data = Arrays.copyOf(data, next);
            }
            System.arraycopy(frame, 0, data, length, frame.length);
            length += frame.length;
            endNanos = now;
        }

        /** Discard the first {@code samples}; {@link #startNanos} advances to match. */
        void dropHead(int samples) {
            if (samples <= 0) return;
            if (samples >= length) {
                length = 0;
                return;
            }
            System.arraycopy(data, samples, data, 0, length - samples);
            length -= samples;
            // Dropping 48,000 samples moves the start forward by 1,000,000,000 ns.
            startNanos += samples * 1_000_000_000L / SAMPLE_RATE;
        }

        /** Sample offset of this segment's end from nanosecond {@code ref}. */
        int endOffset(long ref) {
            // Negative when the segment ends before ref.
            return (int) ((endNanos - ref) * SAMPLE_RATE / 1_000_000_000L);
        }
    }

    /** One speaker's buffered history. */
    private static final class Channel {
        final UUID id;
        final boolean self;
        final ArrayDeque<Segment> segments = new ArrayDeque<>();
        Segment open; // the segment currently being filled
        long samples; // total buffered samples across all segments
        long lastNanos;

        Channel(UUID id, boolean self, long now) {
            this.id = id;
            this.self = self;
            this.lastNanos = now;
        }
    }

    /** Guards {@link #channels} and every {@link Channel}/{@link Segment} it owns. */
    private final Object lock = new Object();
    private final Map<UUID, Channel> channels = new LinkedHashMap<>();

    /** All encoding/IO runs here. */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        // The worker is a daemon so a pending or idle export never keeps the JVM alive.
        Thread t = new Thread(r, "calridor-svclip");
        t.setDaemon(true);
        return t;
    });

    private volatile boolean pluginLoaded;
    private volatile boolean connected;
    private volatile boolean exporting;
    private volatile int seconds = 30;
    private volatile boolean includeSelf = true;
    private volatile UUID selfId;
    private volatile Map<UUID, String> names = Map.of();
    private volatile boolean active; // whether to buffer at all
    private volatile Sink sink; // gets each finished utterance for live detection

    private final AtomicLong frames = new AtomicLong();
    private final Set<UUID> seen = ConcurrentHashMap.newKeySet();
    private final AtomicInteger clipsWritten = new AtomicInteger();
    private volatile String lastExport = "none yet";
    private final AtomicInteger clipsSkipped = new AtomicInteger();

    public int clipsSkipped() {
        return clipsSkipped.get();
    }

    private VoiceClipRecorder() {
    }

    // --------------------------------------------------------------------------------------------
    // Configuration
    // --------------------------------------------------------------------------------------------

    public boolean isPluginLoaded() {
        return pluginLoaded;
    }

    public void setPluginLoaded(boolean v) {
        this.pluginLoaded = v;
        // Unloading the plugin also marks the session disconnected.
        if (!v) this.connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean v) {
        this.connected = v;
    }

    public int seconds() {
        return seconds;
    }

    public void setSeconds(int v) {
        // Clamped to 5..120 s, so 200 becomes 120 and 0 becomes 5.
        this.seconds = Math.max(5, Math.min(120, v));
    }

    public void setIncludeSelf(boolean v) {
        this.includeSelf = v;
    }

    public void setSelfId(UUID id) {
        this.selfId = id;
    }

    public void setNames(Map<UUID, String> map) {
        // Copied so later changes to the caller's map don't affect lookups. Map.copyOf rejects
        // null keys and values.
        this.names = map == null ? Map.of() : Map.copyOf(map);
    }

    public boolean isActive() {
        return active;
    }

    /** Buffering runs only while active; turning it off drops everything buffered. */
    public void setActive(boolean v) {
        // Setting the same value does nothing, so re-enabling never clears the buffer.
        if (this.active == v) return;
        this.active = v;
        if (!v) clear();
    }

    /** Number of frames received so far. */
    public long framesReceived() {
        return frames.get();
    }

    public int speakersSeen() {
        return seen.size();
    }

    public int clipsWritten() {
        return clipsWritten.get();
    }

    public String lastExport() {
        return lastExport;
    }

    public void clear() {
        synchronized (lock) {
            channels.clear();
        }
    }

    public void setSink(Sink sink) {
        this.sink = sink;
    }

    public boolean isExporting() {
        return exporting;
    }

    /** A readable label for a speaker known only by uuid. */
    public String nameOf(UUID id) {
        String n = names.get(id);
        // A missing or blank name falls back to the first 8 characters of the uuid string.
        return n == null || n.isBlank() ? "unknown-" + id.toString().substring(0, 8) : n;
    }

    // --------------------------------------------------------------------------------------------
    // Capture
    // --------------------------------------------------------------------------------------------

    public void onFrame(UUID speaker, short[] samples) {
        ingest(speaker, false, samples);
    }

    public void onSelfFrame(short[] samples) {
        if (!includeSelf) return;
        UUID id = selfId;
        // fall back to a zero uuid if the session id is not known yet
        ingest(id != null ? id : new UUID(0, 0), true, samples);
    }

    /** Capture shared by both frame entry points. */
    private void ingest(UUID speaker, boolean self, short[] samples) {
        if (!active) return;
        if (speaker == null || samples == null || samples.length == 0) return;
        // Oversized frames are dropped, and logged only once.
        if (samples.length > MAX_FRAME_SAMPLES) {
            SvDebug.once("oversized-frame", "a frame of " + samples.length
                    + " samples is longer than any voice frame (2s); something upstream changed");
            return;
        }

        frames.incrementAndGet();
        // The size check stops the diagnostic set from growing without bound.
        if (seen.size() < MAX_SEEN) seen.add(speaker);
        SvDebug.once("first-frame", "first audio frame received from " + nameOf(speaker)
                + " (" + samples.length + " samples) - the capture path is live");

        long now = System.nanoTime();
        // Collect any finished utterances here and deliver them after the lock is released, so the sink
        // never runs while holding it.
        List<Segment> finished = new ArrayList<>(2);
        UUID evicted = null;
        synchronized (lock) {
            // Pruning first means expired speakers are gone before the channel cap is checked.
            pruneLocked(now);

            Channel channel = channels.get(speaker);
            if (channel == null) {
                // Evicting before the put keeps the map at no more than MAX_CHANNELS entries.
                if (channels.size() >= MAX_CHANNELS) evicted = evictOldestLocked();
                channel = new Channel(speaker, self, now);
                channels.put(speaker, channel);
            } else if (channel.open != null && now - channel.lastNanos > SEGMENT_GAP_NANOS) {
                finished.add(channel.open); // this speaker just paused: that utterance is now complete
                channel.open = null;
            }

            if (channel.open == null) {
                // A whole frame fits in a fresh segment, since a frame is at most 2 s and a
                // segment holds 15 s.
                Segment s = new Segment(now, samples);
                channel.segments.addLast(s);
                channel.open = s;
            } else {
                // Splits the frame across segments so none grows past MAX_SEGMENT_SAMPLES. Each
                // full segment is also handed to the sink as an utterance.
                for (int at = 0; at < samples.length; ) {
                    if (channel.open.length >= MAX_SEGMENT_SAMPLES) {
                        finished.add(channel.open);
                        channel.open = new Segment(now);
                        channel.segments.addLast(channel.open);
                    }
                    int take = Math.min(MAX_SEGMENT_SAMPLES - channel.open.length, samples.length - at);
                    // When the whole frame fits, the original array is appended without an
                    // extra copy.
                    channel.open.append(at == 0 && take == samples.length
                            ? samples : Arrays.copyOfRange(samples, at, at + take), now);
                    at += take;
                }
            }
            // The total is kept in step with the segment lengths. trimLocked and pruneLocked both
            // rely on it.
            channel.samples += samples.length;
            channel.lastNanos = now;

            trimLocked(channel);
        }

        if (evicted != null) {
            SvDebug.log("the buffer is full (" + MAX_CHANNELS + " speakers), so the quietest channel ("
                    + nameOf(evicted) + ") was dropped to make room for " + nameOf(speaker));
        }
        if (!finished.isEmpty()) deliver(speaker, self, finished);
    }

    /** Hands each finished utterance to the sink, outside the buffer lock, and survives its throwing. */
    private void deliver(UUID speaker, boolean self, List<Segment> finished) {
        Sink target = sink;
        if (target == null) return;
        for (Segment s : finished) {
            try {
                // The sink gets its own copy, because the segment may still be buffered and later
                // shifted by dropHead.
                short[] pcm = Arrays.copyOf(s.data, s.length);
                SvDebug.log("utterance from " + nameOf(speaker) + (self ? " (you)" : "")
                        + ": " + SvDebug.seconds(s.length) + " -> " + target.getClass().getSimpleName());
                target.onUtterance(speaker, nameOf(speaker), self, pcm, s.startNanos, s.endNanos);
            } catch (Throwable t) {
                Log.warn("[SVClip] a speech sink threw; detection continues", t);
            }
        }
    }

    /** Caller must hold {@link #lock}. Returns the evicted channel's id, or null if none was found. */
    private UUID evictOldestLocked() {
        UUID oldest = null;
        long oldestTime = Long.MAX_VALUE;
        for (Channel c : channels.values()) {
            // Strict < keeps the earliest-inserted channel on a tie, following LinkedHashMap
            // order.
            if (c.lastNanos < oldestTime) {
                oldestTime = c.lastNanos;
                oldest = c.id;
            }
        }
        if (oldest != null) channels.remove(oldest);
        return oldest;
    }

    /** Drop audio older than the window plus slack. A speaker who went quiet frees the whole channel. */
    private void pruneLocked(long now) {
        // With seconds = 30, a segment whose last sample is older than 31 s is dropped whole.
        long cutoff = now - seconds * 1_000_000_000L - SLACK_NANOS;
        Iterator<Channel> it = channels.values().iterator();
        while (it.hasNext()) {
            Channel channel = it.next();
            while (!channel.segments.isEmpty() && channel.segments.peekFirst().endNanos < cutoff) {
                Segment s = channel.segments.pollFirst();
                channel.samples -= s.length;
                // Same rule as in trimLocked: open must always be a segment still held in
                // segments.
                if (channel.open == s) channel.open = null;
            }
            // A channel left with no segments is removed, freeing its slot against MAX_CHANNELS.
            if (channel.segments.isEmpty()) it.remove();
        }
    }

    /** Trim one channel down to window + slack, so memory stays bounded even mid-utterance. */
    private void trimLocked(Channel channel) {
        // With seconds = 30 the cap is 30 * 48,000 + 48,000 = 1,488,000 samples.
        long cap = seconds * (long) SAMPLE_RATE + SAMPLE_RATE; // one extra second: slack in sample terms
        while (channel.samples > cap && !channel.segments.isEmpty()) {
            Segment first = channel.segments.peekFirst();
            long excess = channel.samples - cap;
            if (first.length <= excess) {
                channel.segments.pollFirst();
                channel.samples -= first.length;
                // Clearing open makes the next frame start a new segment rather than append to one
                // no longer in the list.
                if (channel.open == first) channel.open = null;
            } else {
                // excess is smaller than first.length here, which is an int, so the cast cannot
                // overflow.
                first.dropHead((int) excess);
                channel.samples -= excess;
            }
        }
    }

    /** Who is speaking and how much is buffered, longest first. */
    public List<Speech> speech() {
        long now = System.nanoTime();
        List<Speech> out = new ArrayList<>();
        synchronized (lock) {
            pruneLocked(now);
            for (Channel channel : channels.values()) {
                // With includeSelf off, an already buffered self channel is hidden here rather
                // than removed.
                if (!includeSelf && channel.self) continue;
                double spoken = channel.samples / (double) SAMPLE_RATE;
                if (spoken < 0.05) continue; // ignore sub-50ms crackle
                out.add(new Speech(channel.id, nameOf(channel.id), channel.self, spoken));
            }
        }
        out.sort(Comparator.comparingDouble(Speech::seconds).reversed());
        return out;
    }

    // --------------------------------------------------------------------------------------------
    // Export
    // --------------------------------------------------------------------------------------------

    /** Snapshot the current window for every speaker and stitch it to the shared timeline. */
    public Snapshot snapshot() {
        long now = System.nanoTime();
        // The default span is the configured window ending now.
        return snapshot(seconds, now - seconds * 1_000_000_000L, now);
    }

    /**
     * Snapshot an explicit past span. The span is clamped to what the buffer still holds and to the
     * configured ceiling.
     */
    public Snapshot snapshot(int windowSeconds, long fromNanos, long toNanos) {
        long now = System.nanoTime();
        long ceilingNanos = seconds * 1_000_000_000L;
        long oldestKept = now - ceilingNanos;

        // A span can never run past what the buffer still holds, and can never ask for more than the
        // configured ceiling.
        long clampedTo = Math.min(toNanos, now);
        long clampedFrom = Math.max(fromNanos, oldestKept);
        // A span under one second is widened to one second, but never past now. A span starting
        // 0.3 s before now stays 0.3 s long.
        if (clampedTo - clampedFrom < 1_000_000_000L) clampedTo = Math.min(now, clampedFrom + 1_000_000_000L);
        // Never let a span end before it begins. That inverts the copy window, produces corrupt
        // offsets, and reports an absurd duration instead of an empty snapshot.
        if (clampedTo <= clampedFrom) {
            // An inverted or empty span yields no tracks, pinned to clampedTo with zero length.
            return new Snapshot(Math.max(1, windowSeconds), List.of(), 0, clampedTo, clampedTo);
        }

        // what was asked for, rounded up to whole seconds and bounded to the configured ceiling
        long heardSeconds = (clampedTo - clampedFrom + 999_999_999L) / 1_000_000_000L;
        int window = (int) Math.max(1, Math.min(seconds, heardSeconds));
        long windowNanos = window * 1_000_000_000L;
        long windowSamples = (long) window * SAMPLE_RATE;
        // The window is measured back from clampedTo, not forward from clampedFrom. A 1.2 s span
        // rounds up to 2 s, so the start moves 0.8 s earlier than asked.
        long windowStart = clampedTo - windowNanos;

        List<Track> tracks = new ArrayList<>();
        double speech = 0;
        synchronized (lock) {
            pruneLocked(now);
            for (Channel channel : channels.values()) {
                if (!includeSelf && channel.self) continue;
                // A new array is all zeros, which is the silence padding between and around
                // segments.
                short[] pcm = new short[(int) windowSamples];
                long filled = 0;
                for (Segment s : channel.segments) {
                    // absolute sample offset of this segment within the window
                    int offset = (int) ((s.startNanos - windowStart) * SAMPLE_RATE / 1_000_000_000L);
                    int from = Math.max(0, -offset);
                    // Clipped so the copy never runs past the end of pcm. A segment wholly outside
                    // the window gives to <= from and is skipped.
                    int to = (int) Math.min(s.length, windowSamples - offset);
                    if (to <= from) continue;
                    System.arraycopy(s.data, from, pcm, offset + from, to - from);
                    filled += to - from;
                }
                // Speakers with nothing inside the window get no track at all.
                if (filled == 0) continue;
                tracks.add(new Track(nameOf(channel.id), channel.id, channel.self, pcm, filled));
                speech += filled / (double) SAMPLE_RATE;
            }
        }
        tracks.sort(Comparator.comparingLong(Track::samples).reversed());
        return new Snapshot(window, tracks, speech, windowStart, windowStart + windowNanos);
    }

    /**
     * Export asynchronously. The snapshot was taken on the caller's thread, but encoding and disk IO
     * happen on the worker, then {@code done} is invoked back on the client thread with the outcome.
     */
    public void export(Snapshot snapshot, ClipWriter.Meta meta, List<ClipTranscript.Line> transcript,
                       Consumer<ClipWriter.Result> done) {
        export(snapshot, meta, transcript, "", done);
    }

    /**
     * As {@link #export}, but written under a {@code flagged-} name. The audio is otherwise identical.
     */
    public void exportFlagged(Snapshot snapshot, ClipWriter.Meta meta, List<ClipTranscript.Line> transcript,
                              Consumer<ClipWriter.Result> done) {
        export(snapshot, meta, transcript, "flagged-", done);
    }

    private void export(Snapshot snapshot, ClipWriter.Meta meta, List<ClipTranscript.Line> transcript,
                        String prefix, Consumer<ClipWriter.Result> done) {
        if (snapshot == null || snapshot.empty()) return;
        // exporting is set before the job is queued and cleared on the worker, so at most one clip
        // is being written at a time.
        if (exporting) {
            // a second export while the first is still being written is skipped rather than queued
            clipsSkipped.incrementAndGet();
            SvDebug.event("a clip was asked for while another was still being written, so it was skipped");
            return;
        }
        exporting = true;

        worker.execute(() -> {
            ClipWriter.Result result;
            try {
                Path dir = ClipLibrary.dir();
                Files.createDirectories(dir);
                Path target = ClipLibrary.freePath(dir, prefix + ClipLibrary.stamp());
                result = ClipWriter.write(target, snapshot, meta, transcript);
            } catch (Throwable t) {
                Log.warn("[SVClip] clip export failed", t);
                // String.valueOf turns a null message into the text "null" rather than failing.
                result = new ClipWriter.Result(false, null, String.valueOf(t.getMessage()), 0, false);
            }

            // Cleared before the callback, so the callback may start another export.
            exporting = false;
            if (done == null) return;
            ClipWriter.Result finalResult = result;
            if (finalResult.ok()) {
                clipsWritten.incrementAndGet();
                lastExport = finalResult.detail() + " - " + finalResult.speakers() + " speakers";
            } else {
                lastExport = "failed: " + finalResult.detail();
            }
            SvDebug.event("clip " + (finalResult.ok() ? "written" : "failed") + ": " + lastExport
                    + (meta.flagged() ? " (around " + meta.flag() + ")" : ""));

            // hand the callback back to the client thread
            class_310 mc = class_310.method_1551();
            // Without a client instance from method_1551, done runs on the worker thread instead.
            if (mc == null) {
                done.accept(finalResult);
            } else {
                mc.execute(() -> done.accept(finalResult));
            }
        });
    }

    /** Copy of the current nickname map. */
    public Map<UUID, String> names() {
        // Returns a mutable copy, so callers can't touch the stored immutable map.
        return new HashMap<>(names);
    }
}
