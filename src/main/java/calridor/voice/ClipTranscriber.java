package calridor.voice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import net.minecraft.class_310;

import calridor.util.Ffmpeg;
import calridor.util.Log;

/**
 * Transcribes a saved clip that has no transcript yet.
 *
 * <p><b>Thread model.</b> Runs on one shared worker thread: unpacking, decoding, recognising and
 * rewriting the clip file all happen there. Results are handed back on the client thread.
 *
 * <p>Each track is handed to the {@link Transcriber} in {@link #WINDOW_SECONDS}-second windows
 * rather than whole, and an unavailable provider is refused before any work starts.
 *
 * <p><b>Safety.</b> The rewrite copies every audio entry through, writes the transcript files and an
 * updated {@code info.txt} to a sibling {@code .part} file, and only swaps it over the clip once it
 * is complete.
 */
public final class ClipTranscriber {

    /**
     * On failure, message is a sentence for the player and players is 0. passes is also 0, except
     * when the recogniser heard nothing, where it counts the calls made.
     */
    public record Result(boolean ok, String message, int players, int passes) {}

    /** The length of one recognition window, in seconds. */
    public static final int WINDOW_SECONDS = 15;

    /** That window measured in samples at 48 kHz. */
    public static final int WINDOW_SAMPLES = 48000 * WINDOW_SECONDS;

    /**
     * The file name for the entry that holds everyone's text, which is the backfill entry whose id
     * is null.
     */
    private static final String ALL = "all.txt";

    /** A provider failure that must stop the rewrite before anything is written. */
    private static final class Refused extends RuntimeException {
        /**
         * transcribe catches this and shows only its message. Because it is not an IOException, it
         * passes run's catch, but run's finally still removes the part file and leaves the clip as
         * it was.
         */
        Refused(String message) {
            super(message);
        }
    }

    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "calridor-svclip-transcribe");
        t.setDaemon(true);
        return t;
    });

    /**
     * Set on the calling thread before the job is queued, and cleared on the worker before the
     * result is reported.
     */
    private static volatile boolean busy;

    private ClipTranscriber() {
    }

    /** Whether a transcription is already running; a second request is refused, not queued. */
    public static boolean busy() {
        return busy;
    }

    /** The number of recogniser calls a clip costs: one per track per window. */
    public static int passesFor(ClipLibrary.SavedClip clip) {
        if (clip == null || !clip.readable()) {
            return 0;
        }
        int tracks = clip.meta().speakers().size();
        if (tracks == 0) {
            return 0;
        }
        // Windows per track come from the clip's duration, never fewer than one. 47 s gives
        // ceil(47/15) = 4, so two tracks cost 8 passes. A duration of 0 still costs 1 per track.
        int perTrack = Math.max(1, (int) Math.ceil(clip.meta().duration() / WINDOW_SECONDS));
        return perTrack * tracks;
    }

    /** @param clip a clip file from the {@link ClipLibrary} */
    public static void transcribe(Path clip, Transcriber provider, Consumer<Result> done) {
        // Refusals go through report() as well, so they arrive the same way as worker results.
        if (busy) {
            report(done, new Result(false, "another clip is already being transcribed", 0, 0));
            return;
        }
        if (provider == null) {
            report(done, new Result(false, "no provider is selected", 0, 0));
            return;
        }
        if (!provider.available()) {
            report(done, new Result(false,
                    "the " + provider.name() + " provider cannot run: " + provider.unavailableReason(), 0, 0));
            return;
        }
        busy = true;
        WORKER.execute(() -> {
            Result result;
            try {
                result = run(clip, provider);
            } catch (Refused e) {
                // A sentence the player can act on, not a stack trace.
                result = new Result(false, e.getMessage(), 0, 0);
            } catch (Throwable t) {
                Log.warn("[SVClip] could not transcribe " + clip, t);
                result = new Result(false, "it failed: " + t, 0, 0);
            }
            // Cleared before reporting, so a callback that starts another transcription is not
            // refused as busy.
            busy = false;
            report(done, result);
        });
    }

    private static Result run(Path clip, Transcriber provider) {
        if (!java.nio.file.Files.isRegularFile(clip)) {
            return new Result(false, "that clip is gone", 0, 0);
        }
        ClipLibrary.ClipMeta meta = ClipLibrary.readMeta(clip);
        if (meta == null) {
            return new Result(false, "that file is not a clip SVClip can read", 0, 0);
        }
        if (meta.hasTranscript()) {
            return new Result(false, "that clip already has a transcript", 0, 0);
        }
        if (meta.speakers().isEmpty()) {
            return new Result(false, "that clip has no audio in it", 0, 0);
        }

        // Sits beside the clip in the same folder. The finally block deletes it on every path;
        // after a successful move it no longer exists and the delete does nothing.
        Path part = clip.resolveSibling(clip.getFileName() + ".transcribe.part");
        Path work = null;
        try {
            work = java.nio.file.Files.createTempDirectory("calridor-svclip-retro");

            List<ClipTranscript.Player> players = new ArrayList<>();
            int passes = 0;
            try (ZipFile zip = new ZipFile(clip.toFile(), StandardCharsets.UTF_8)) {
                String info = text(zip, "info.txt");
                try (ZipOutputStream out = new ZipOutputStream(java.nio.file.Files.newOutputStream(part))) {
                    // Copy everything but info.txt and old .txt files through; those are rewritten below.
                    Enumeration<? extends ZipEntry> entries = zip.entries();
                    while (entries.hasMoreElements()) {
                        ZipEntry entry = entries.nextElement();
                        String name = entry.getName();
                        // Every .txt entry is dropped in any case, not only earlier transcripts.
                        // The audio is copied first, then the transcript files, then info.txt.
                        if (entry.isDirectory() || "info.txt".equals(name)
                                || name.toLowerCase(Locale.ROOT).endsWith(".txt")) {
                            continue;
                        }
                        out.putNextEntry(new ZipEntry(name));
                        out.write(bytes(zip, entry));
                        out.closeEntry();
                    }

                    for (ClipLibrary.Speaker speaker : meta.speakers()) {
                        // A Refused from any window stops the run here and abandons the
                        // half-written part. A track with no text adds no player.
                        Said said = track(zip, speaker, provider, work);
                        passes += said.passes();
                        if (!said.text().isBlank()) {
                            players.add(new ClipTranscript.Player(id(speaker), speaker.name(), said.text()));
                        }
                    }

                    if (players.isEmpty()) {
                        // Returns from inside both try blocks. The clip is untouched and finally
                        // deletes the part.
                        return new Result(false, "the recogniser heard nothing in that clip", 0, passes);
                    }

                    for (ClipTranscript.Entry e : ClipTranscript.backfillFiles(players)) {
                        // Each player's file takes its track's base name, so "p1.ogg" gives
                        // "p1.txt".
                        out.putNextEntry(new ZipEntry(e.id() == null ? ALL : baseOf(meta, e.id()) + ".txt"));
                        out.write(e.text().getBytes(StandardCharsets.UTF_8));
                        out.closeEntry();
                    }
                    out.putNextEntry(new ZipEntry("info.txt"));
                    out.write(ClipTranscript.withTranscriptLine(info, players.size())
                            .getBytes(StandardCharsets.UTF_8));
                    out.closeEntry();
                }
            }

            // Runs only after both the output and the source archive are closed, so the part is a
            // finished zip and the clip is no longer open.
            Files.move(part, clip, StandardCopyOption.REPLACE_EXISTING);

            return new Result(true, "transcribed " + players.size()
                    + (players.size() == 1 ? " person" : " people") + " in " + passes
                    + (passes == 1 ? " pass" : " passes") + " - all.txt plus one file per person",
                    players.size(), passes);
        } catch (IOException e) {
            Log.warn("[SVClip] could not transcribe " + clip, e);
            return new Result(false, "the clip could not be rewritten: " + e.getMessage(), 0, 0);
        } finally {
            deleteTree(work);
            try {
                java.nio.file.Files.deleteIfExists(part);
            } catch (IOException ignored) {
                // Only a stray half-written part.
            }
        }
    }

    private record Said(String text, int passes) {}

    /**
     * One person's track, transcribed in {@link #WINDOW_SECONDS}-second windows. A track that is
     * missing, cannot be decoded, or is too short to be speech is skipped.
     */
    private static Said track(ZipFile zip, ClipLibrary.Speaker speaker, Transcriber provider, Path work) {
        // A missing, unreadable or empty track entry counts as nothing said, with no passes.
        byte[] bytes = entry(zip, speaker.file());
        if (bytes == null || bytes.length == 0) {
            return new Said("", 0);
        }
        // Spill to a file: ffmpeg and Wav.read both work from a path.
        Wav.Decoded decoded;
        try {
            // Only the last path segment is used, so an entry named "../x.wav" still lands inside
            // work.
            Path source = work.resolve(sanitize(speaker.file()));
            java.nio.file.Files.createDirectories(source.getParent());
            java.nio.file.Files.write(source, bytes);
            decoded = decode(speaker.file(), source, work);
        } catch (IOException e) {
            decoded = new Wav.Decoded(null, "the track could not be unpacked");
        }
        if (!decoded.ok()) {
            // A file we cannot read should not forfeit the voices we can.
            Log.warn("[SVClip] skipping " + speaker.file() + " - " + decoded.problem());
            return new Said("", 0);
        }
        short[] pcm = decoded.pcm();
        // Under a quarter second at 48 kHz is not worth asking a recogniser about.
        if (pcm.length < 12000) {
            return new Said("", 0);
        }

        StringBuilder words = new StringBuilder();
        int passes = 0;
        // Example: a 40 s track is 1,920,000 samples, sent as windows of 720,000, 720,000 and
        // 480,000, which makes three passes.
        for (int at = 0; at < pcm.length; at += WINDOW_SAMPLES) {
            int take = Math.min(WINDOW_SAMPLES, pcm.length - at);
            short[] window = new short[take];
            System.arraycopy(pcm, at, window, 0, take);

            Transcriber.Result result = await(provider, window);
            if (result == null) {
                // No answer is not the same as silence; refuse rather than write an empty transcript.
                throw new Refused("the " + provider.name()
                        + " provider returned without calling back, so nothing was written");
            }
            if (!result.ok()) {
                throw new Refused("the " + provider.name() + " provider refused this clip ("
                        + result.error() + "), so nothing was written");
            }
            // A provider that answers without text cannot transcribe at all.
            if (result.text() == null) {
                throw new Refused("the " + provider.name() + " provider does not return transcripts"
                        + ("server".equals(provider.name())
                            ? " - the relay needs VOICE_RETURN_TEXT=1" : "")
                        + ", so nothing was written");
            }
            passes++;
            if (!result.text().isBlank()) {
                // Window texts are trimmed and joined with one space. Blank answers add nothing.
                if (words.length() > 0) {
                    words.append(' ');
                }
                words.append(result.text().trim());
            }
        }
        return new Said(words.toString(), passes);
    }

    /**
     * Hands one window to the provider and returns whatever its callback delivered before
     * {@code transcribe} returned, or {@code null} if it has not called back by then.
     */
    private static Transcriber.Result await(Transcriber provider, short[] pcm) {
        // Only a callback made before provider.transcribe returns is seen. A later one writes into
        // a box nobody reads, so the window counts as unanswered.
        Transcriber.Result[] box = new Transcriber.Result[1];
        provider.transcribe(pcm, result -> box[0] = result);
        return box[0];
    }

    /** WAV tracks are read directly; anything else is decoded to 48 kHz mono WAV with ffmpeg first. */
    private static Wav.Decoded decode(String name, Path source, Path work) {
        // The check ignores case, so ".WAV" is also read directly, with no resampling here.
        if (name.toLowerCase(Locale.ROOT).endsWith(".wav")) {
            return Wav.read(source);
        }
        String ffmpeg = Ffmpeg.find();
        if (ffmpeg == null) {
            return new Wav.Decoded(null, name + " needs ffmpeg to decode, and there is none on this machine");
        }
        Path out = work.resolve(sanitize(name) + ".decoded.wav");
        // Produces mono 16-bit little-endian PCM at 48 kHz, the rate WINDOW_SAMPLES assumes.
        // -nostdin keeps ffmpeg from reading console input, and -y overwrites an earlier output.
        String error = Ffmpeg.run(List.of(
                ffmpeg, "-hide_banner", "-nostdin", "-loglevel", "error", "-y",
                        "-i", source.toString(),
                        "-ac", "1",
                        "-ar", String.valueOf(48000),
                        "-c:a", "pcm_s16le",
                        out.toString()));
        if (error != null) {
            return new Wav.Decoded(null, "ffmpeg could not decode " + name);
        }
        return Wav.read(out);
    }

    /** The transcript file's base name: the speaker's track file without its extension. */
    private static String baseOf(ClipLibrary.ClipMeta meta, UUID id) {
        for (ClipLibrary.Speaker speaker : meta.speakers()) {
            // Matches through id(), the same derivation used for players, so speakers whose uuid
            // does not parse still find their file. When two speakers share an id, the first one
            // wins.
            if (id(speaker).equals(id)) {
                String file = speaker.file();
                int dot = file.lastIndexOf('.');
                // "archive.tar.gz" gives "archive.tar". ".ogg" keeps its whole name, because the
                // dot is at index 0.
                return dot > 0 ? file.substring(0, dot) : file;
            }
        }
        return "speaker";
    }

    /** The speaker's UUID, or one derived from the name when the stored one does not parse. */
    private static UUID id(ClipLibrary.Speaker speaker) {
        try {
            return UUID.fromString(speaker.uuid());
        } catch (IllegalArgumentException e) {
            // The same name always yields the same UUID, so players and baseOf agree.
            return UUID.nameUUIDFromBytes(("name:" + speaker.name()).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A zip entry name comes from the file; only its last segment may touch the temp tree. */
    private static String sanitize(String entry) {
        String name = entry.replace('\\', '/');
        int slash = name.lastIndexOf('/');
        return slash < 0 ? name : name.substring(slash + 1);
    }

    private static byte[] bytes(ZipFile zip, ZipEntry entry) throws IOException {
        try (InputStream in = zip.getInputStream(entry)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    private static byte[] entry(ZipFile zip, String name) {
        ZipEntry entry = zip.getEntry(name);
        if (entry == null) {
            return null;
        }
        try {
            return bytes(zip, entry);
        } catch (IOException e) {
            // One unreadable track should not forfeit the voices we can hear.
            return null;
        }
    }

    private static String text(ZipFile zip, String name) {
        byte[] data = entry(zip, name);
        return data == null ? "" : new String(data, StandardCharsets.UTF_8);
    }

    /** Delivers a result on the client thread, or directly when there is no client. */
    private static void report(Consumer<Result> done, Result result) {
        if (done == null) {
            return;
        }
        class_310 mc = class_310.method_1551();
        if (mc == null) {
            done.accept(result);
        } else {
            mc.execute(() -> done.accept(result));
        }
    }

    /** Deletes the temporary working directory and everything in it, as far as it can. */
    private static void deleteTree(Path root) {
        if (root == null || !java.nio.file.Files.exists(root)) {
            return;
        }
        try (Stream<Path> walk = java.nio.file.Files.walk(root)) {
            // Reverse order puts children before their parents, so each directory is already empty
            // when its turn comes.
            walk.sorted(Comparator.reverseOrder()).forEach(p -> {
                try {
                    java.nio.file.Files.deleteIfExists(p);
                } catch (IOException ignored) {
                    // Missed files are left for the OS temp cleaner.
                }
            });
        } catch (IOException ignored) {
            // Same.
        }
    }
}
