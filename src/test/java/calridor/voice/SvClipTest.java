/*
 * Tests SVClip with no running game: start builds class_310 in a temporary directory, loads
 * SvClipPlugin into VoiceChat, connects and enables the module. talk feeds paced frames through
 * VoiceChat.hear, and the tests then poll VoiceClipRecorder, ClipLibrary and ClipTranscriber with
 * await, which gives up after 10 s. The recorder and library are shared singletons, so fresh waits
 * for any export to finish, clears the recorder and empties the clip folder before each test.
 */
package calridor.voice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.class_310;

import calridor.module.client.SVClip;
import standin.VoiceChat;

/** SVClip's jobs that need no running game: frames in through the voice chat plugin, clips out. */
class SvClipTest {
    @TempDir
    static Path game;
    static SVClip svclip;

    @BeforeAll
    static void start() {
        new class_310(game.toFile(), "Tester");
        svclip = new SVClip();
        VoiceChat.load(new SvClipPlugin());
        VoiceChat.connect(true);
        svclip.setEnabled(true);
    }

    @BeforeEach
    void fresh() throws IOException {
        // Waits for an export left over from the previous test, so that clearing the recorder and
        // emptying the folder cannot race a clip that is still being written.
        await(() -> !VoiceClipRecorder.get().isExporting());
        VoiceClipRecorder.get().clear();
        // Created first because Files.list throws when the folder does not exist yet.
        Files.createDirectories(ClipLibrary.dir());
        try (Stream<Path> files = Files.list(ClipLibrary.dir())) {
            // toList reads the whole listing before any file is deleted, and the try closes the
            // directory stream.
            for (Path f : files.toList()) Files.delete(f);
        }
    }

    @Test
    void bridgeFramesAndClipNowWriteAClipWithOneTrackASpeaker() {
        UUID alice = UUID.randomUUID(), bob = UUID.randomUUID();
        talk(alice, bob);
        svclip.clipNow();
        await(() -> !VoiceClipRecorder.get().isExporting());
        // refresh scans in the background, so the list is read only after scanning ends; the
        // export wait above ensures the clip is written before the scan starts.
        ClipLibrary.get().refresh();
        await(() -> !ClipLibrary.get().scanning());
        List<ClipLibrary.SavedClip> clips = ClipLibrary.get().clips();
        assertEquals(1, clips.size());
        ClipLibrary.ClipMeta meta = clips.get(0).meta();
        // Both speakers talked over the same half second, and the one clip lists both of them.
        assertEquals(Set.of(alice.toString(), bob.toString()),
                meta.speakers().stream().map(ClipLibrary.Speaker::uuid).collect(Collectors.toSet()));
        assertEquals("clip now", meta.source());
        assertFalse(meta.flagged());
    }

    @Test
    void transcriptThroughAProviderRewritesTheClipAndReadsBack() throws IOException {
        UUID carol = UUID.randomUUID();
        // At the 48 kHz rate of voice chat frames, 48,000 samples make one second.
        short[] pcm = tone(48_000);
        VoiceClipRecorder.Snapshot snapshot = new VoiceClipRecorder.Snapshot(1,
                List.of(new VoiceClipRecorder.Track("Carol", carol, false, pcm, pcm.length)), 1.0, 0, 1_000_000_000L);
        Path clip = ClipLibrary.freePath(ClipLibrary.dir(), "retro");
        // Written directly through ClipWriter, with no recorder involved. The fourth Meta field is
        // where FlagDetector puts its label, so null here saves an unflagged clip with no
        // transcript.
        ClipWriter.write(clip, snapshot, new ClipWriter.Meta("test", "overworld", "clip now", null), List.of());
        assertFalse(ClipLibrary.readMeta(clip).hasTranscript());

        // The result callback is ignored and completion is detected by polling busy; the rewritten
        // zip holds all.txt, a text file per track name and that track's wav.
        ClipTranscriber.transcribe(clip, saying("meet at spawn"), r -> {});
        await(() -> !ClipTranscriber.busy());
        assertTrue(ClipLibrary.readMeta(clip).hasTranscript());
        try (ZipFile zip = new ZipFile(clip.toFile())) {
            assertTrue(text(zip, "all.txt").contains("Carol: \"meet at spawn\""));
            assertTrue(text(zip, "Carol.txt").contains("\"meet at spawn\""));
            assertNotNull(zip.getEntry("Carol.wav"));
        }
    }

    @Test
    void detectionFlagsAListedTermAndSavesAFlaggedClip() throws Exception {
        List<String> chat = new CopyOnWriteArrayList<>();
        // The supplier yields the provider each time one is needed; Runnable::run makes the
        // executor run each job on the thread that submits it.
        FlagDetector detector = new FlagDetector(() -> saying("they will ddos the server"), chat::add,
                label -> new ClipWriter.Meta("test", "overworld", "detection", label), Runnable::run);
        // The sink is removed in finally, so a failing wait does not leave detection attached for
        // later tests.
        VoiceClipRecorder.get().setSink(detector);
        try {
            UUID dave = UUID.randomUUID();
            talk(dave);
            Thread.sleep(200); // a pause ends the utterance; the next frame hands it to detection
            talk(dave);
            // The test also waits for the export to end, so that readMeta does not open a clip the
            // recorder is still writing.
            await(() -> flagged() != null && !VoiceClipRecorder.get().isExporting());
        } finally {
            VoiceClipRecorder.get().setSink(null);
        }
        ClipLibrary.ClipMeta meta = ClipLibrary.readMeta(flagged());
        assertEquals("ddos threat", meta.flag());
        assertTrue(meta.hasTranscript());
        // The detector's chat line carries the label in brackets.
        assertTrue(chat.stream().anyMatch(l -> l.contains("[ddos threat]")), chat.toString());
    }

    @Test
    void statusLineReadsTheRecorder() {
        // True because start connected voice chat.
        assertTrue(svclip.voiceAvailable());
        talk(UUID.randomUUID());
        assertTrue(svclip.statusLine().startsWith("buffering 30s \u00b7 1 speaking"), svclip.statusLine());
        assertTrue(svclip.hudText().contains("1 speaking"), svclip.hudText());
        // Disconnecting replaces the whole buffering status; reconnecting restores the shared
        // state for the other tests.
        VoiceChat.connect(false);
        assertEquals("voice chat not connected", svclip.statusLine());
        VoiceChat.connect(true);
    }

    /** Half a second of 20 ms frames from each speaker, at the pace voice chat delivers them. */
    private static void talk(UUID... speakers) {
        // Each pass gives every speaker one 960-sample frame (20 ms at 48 kHz) and then sleeps 20
        // ms, so 25 passes give each speaker 24,000 samples over about 500 ms.
        for (int i = 0; i < 25; i++) {
            for (UUID s : speakers) VoiceChat.hear(s, tone(960));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private static short[] tone(int samples) {
        short[] pcm = new short[samples];
        // A sine of amplitude 8000, well inside the short range, that advances 0.06 rad per
        // sample: one cycle takes about 105 samples, near 460 Hz at 48 kHz.
        for (int i = 0; i < samples; i++) pcm[i] = (short) (8000 * Math.sin(i * 0.06));
        return pcm;
    }

    /**
     * Ignores the samples and answers at once on the caller's thread with the fixed text and the
     * terms TermScanner finds in it, so the detection test flags only if TermScanner's list
     * matches that text.
     */
    private static Transcriber saying(String text) {
        return new Transcriber() {
            @Override public String name() { return "test"; }
            @Override public boolean available() { return true; }
            @Override public String unavailableReason() { return ""; }
            @Override public void transcribe(short[] samples, Consumer<Result> onResult) {
                onResult.accept(Result.ok(text, TermScanner.get().scan(text), 1));
            }
        };
    }

    private static Path flagged() {
        // Returns the first zip in the clip folder that namedFlagged accepts, or null when there
        // is none or the listing fails; await treats null as not yet.
        try (Stream<Path> files = Files.list(ClipLibrary.dir())) {
            return files.filter(f -> ClipLibrary.namedFlagged(f) && f.toString().endsWith(".zip")).findFirst().orElse(null);
        } catch (IOException e) {
            return null;
        }
    }

    private static String text(ZipFile zip, String name) throws IOException {
        // Reads a whole entry as UTF-8; for a missing entry getEntry gives null and getInputStream
        // throws a NullPointerException.
        return new String(zip.getInputStream(zip.getEntry(name)).readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void await(BooleanSupplier done) {
        // The ten-second limit counts from the call. The condition is tested before the clock, so
        // a condition that is already true passes at once, and the wait fails only while the
        // condition is still unmet after the deadline, checking every 10 ms.
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
