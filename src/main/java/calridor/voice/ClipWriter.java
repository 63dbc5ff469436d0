package calridor.voice;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes one clip zip in the layout {@link ClipLibrary} and {@link ClipTranscriber} read: one WAV
 * track a speaker, {@code all.txt} plus one {@code <track>.txt} a speaker when there is a
 * transcript, and {@code info.txt}. The zip is written to a sibling {@code .part} file and moved
 * over {@code target} only once complete.
 */
public final class ClipWriter {

    /** {@code file} is null when nothing was written; {@code transcript} tells whether text files went in. */
    public record Result(boolean ok, Path file, String detail, int speakers, boolean transcript) {}

    /** The {@code info.txt} fields a snapshot does not carry. A blank flag means not flagged. */
    public record Meta(String server, String dimension, String source, String flag) {
        public boolean flagged() {
            return flag != null && !flag.isBlank();
        }
    }

    private ClipWriter() {
    }

    public static Result write(Path target, VoiceClipRecorder.Snapshot snapshot, Meta meta,
                               List<ClipTranscript.Line> transcript) throws IOException {
        // "info" and "all" are taken so no track's text file can collide with all.txt or info.txt.
        Set<String> used = new HashSet<>(Set.of("info", "all"));
        Map<UUID, String> bases = new HashMap<>();
        StringBuilder tracks = new StringBuilder();
        Path part = target.resolveSibling(target.getFileName() + ".part");
        int people = 0;
        try {
            try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(part))) {
                for (VoiceClipRecorder.Track t : snapshot.tracks()) {
                    String base = unique(t.name(), used);
                    bases.putIfAbsent(t.id(), base);
                    put(out, base + ".wav", Wav.bytes(t.pcm()));
                    tracks.append("track=").append(field(t.name())).append('|').append(t.id()).append('|')
                            .append(String.format(Locale.ROOT, "%.2f", t.seconds())).append('|')
                            .append(base).append(".wav").append(t.self() ? "|self" : "").append('\n');
                }
                for (ClipTranscript.Entry e : ClipTranscript.files(snapshot.fromNanos(), transcript)) {
                    if (e.id() != null) people++;
                    String base = e.id() == null ? "all" : bases.computeIfAbsent(e.id(), id -> unique(e.speaker(), used));
                    put(out, base + ".txt", e.text().getBytes(StandardCharsets.UTF_8));
                }
                String info = "created=" + ClipLibrary.stampDisplay() + "\n"
                        + "duration=" + snapshot.seconds() + "\n"
                        + String.format(Locale.ROOT, "speech=%.2f\n", snapshot.speechSeconds())
                        + "server=" + field(meta.server()) + "\n"
                        + "dimension=" + field(meta.dimension()) + "\n"
                        + "source=" + field(meta.source()) + "\n"
                        + "flag=" + (meta.flagged() ? field(meta.flag()) : "none") + "\n"
                        + "transcript=" + (people > 0 ? ClipTranscript.summary(people) : "none") + "\n"
                        + tracks;
                put(out, "info.txt", info.getBytes(StandardCharsets.UTF_8));
            }
            Files.move(part, target, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            Files.deleteIfExists(part);
        }
        return new Result(true, target, target.getFileName().toString(), snapshot.tracks().size(), people > 0);
    }

    private static void put(ZipOutputStream out, String name, byte[] data) throws IOException {
        out.putNextEntry(new ZipEntry(name));
        out.write(data);
        out.closeEntry();
    }

    /** A file-safe base name for {@code name}, unique (ignoring case) among {@code used}. */
    private static String unique(String name, Set<String> used) {
        String base = name == null ? "" : name.replaceAll("[^A-Za-z0-9_.-]", "_").replaceAll("^\\.+", "");
        if (base.isEmpty()) base = "speaker";
        String candidate = base;
        for (int n = 2; !used.add(candidate.toLowerCase(Locale.ROOT)); n++) candidate = base + "-" + n;
        return candidate;
    }

    /** One info.txt value: no line breaks, and no {@code |} inside a track line. */
    private static String field(String value) {
        return value == null ? "" : value.replaceAll("[\\r\\n|]", "_");
    }
}
