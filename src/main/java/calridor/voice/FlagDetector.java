package calridor.voice;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * SVClip's live detection, set as the recorder's {@link VoiceClipRecorder.Sink}. Each finished
 * utterance goes to the selected {@link Transcriber} on a worker thread and its text through
 * {@link TermScanner}. Every result is reported through {@link TranscriptChat} on the client thread,
 * recognised lines are kept in a {@link ClipTranscript}, and an utterance holding a listed term
 * saves a {@code flagged-} clip of the window around it.
 */
public final class FlagDetector implements VoiceClipRecorder.Sink {

    /** One recognition report. {@code text} is null when the provider returned no text. */
    public record Spoken(String who, String provider, boolean ok, String text) {}

    /** Under a quarter second at 48 kHz is not worth asking a recogniser about. */
    private static final int MIN_SAMPLES = 12_000;

    private final Supplier<Transcriber> provider;
    private final Function<String, ClipWriter.Meta> meta;
    private final TranscriptChat chat;
    private final Executor client;
    private final ClipTranscript transcript = new ClipTranscript();
    /** One recognition at a time; utterances beyond a short backlog are skipped, not queued. */
    private final ExecutorService worker = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(8), r -> {
                Thread t = new Thread(r, "calridor-svclip-detect");
                t.setDaemon(true);
                return t;
            }, (r, pool) -> SvDebug.log("detection is behind, so an utterance was skipped"));

    /** Span of the last flagged clip (client thread only); an utterance inside it is already saved. */
    private long savedFrom = Long.MAX_VALUE;
    private long savedTo = Long.MIN_VALUE;

    /**
     * @param provider the selected provider, or null for none
     * @param chat where report lines go, on the client thread
     * @param meta the info fields for a flagged clip, given the matched term's label
     * @param client runs a task on the client thread
     */
    public FlagDetector(Supplier<Transcriber> provider, Consumer<String> chat, Function<String, ClipWriter.Meta> meta,
                        Executor client) {
        this.provider = provider;
        this.meta = meta;
        this.chat = new TranscriptChat(chat);
        this.client = client;
    }

    /** The recognised lines, for the transcript of a clip. */
    public ClipTranscript transcript() {
        return transcript;
    }

    /** Client thread, once a tick: closes a folded run of repeats. */
    public void tick() {
        chat.tick();
    }

    @Override
    public void onUtterance(UUID speaker, String name, boolean self, short[] pcm, long startNanos, long endNanos) {
        if (pcm.length < MIN_SAMPLES) return;
        Transcriber p = provider.get();
        if (p == null) return;
        if (!p.available()) {
            SvDebug.once("provider-unavailable", "detection is on but the " + p.name() + " provider cannot run: "
                    + p.unavailableReason());
            return;
        }
        worker.execute(() -> p.transcribe(pcm, r -> client.execute(() -> heard(speaker, name, p.name(), r, startNanos, endNanos))));
    }

    private void heard(UUID speaker, String who, String providerName, Transcriber.Result r, long start, long end) {
        Spoken spoken = new Spoken(who, providerName, r.ok(), r.ok() ? r.text() : null);
        boolean said = r.ok() && r.text() != null;
        List<TermScanner.Hit> hits = said ? TermScanner.get().scan(r.text()) : List.of();
        if (said) transcript.add(start, end, speaker, who, r.text());
        String line;
        if (!r.ok()) line = "\u00A77" + who + ": \u00A7cthe " + providerName + " provider failed (" + r.error() + ")";
        else if (r.text() == null) line = "\u00A77the " + providerName + " provider does not return transcripts";
        else if (r.text().isBlank()) line = "\u00A77" + who + ": \u00A78(nothing recognised)";
        else if (!hits.isEmpty()) line = "\u00A7c" + who + " [" + hits.get(0).label() + "]: \u00A7f\"" + r.text().trim() + "\"";
        else line = "\u00A77" + who + ": \u00A7f\"" + r.text().trim() + "\"";
        chat.report(TranscriptChat.key(spoken), line);
        if (!hits.isEmpty()) flag(hits.get(0).label(), start, end);
    }

    /** Saves the window around a flagged utterance, unless the last flagged clip already holds it. */
    private void flag(String label, long start, long end) {
        if (start >= savedFrom && end <= savedTo) return;
        VoiceClipRecorder recorder = VoiceClipRecorder.get();
        VoiceClipRecorder.Snapshot snapshot = recorder.snapshot();
        if (snapshot.empty()) return;
        savedFrom = snapshot.fromNanos();
        savedTo = snapshot.toNanos();
        recorder.exportFlagged(snapshot, meta.apply(label), transcript.between(savedFrom, savedTo), result -> {
            chat.report(null, result.ok() ? "\u00A7cflagged clip saved: " + result.detail() + " (" + label + ")"
                    : "\u00A7cthe flagged clip could not be saved: " + result.detail());
            ClipLibrary.get().refresh();
        });
    }
}
