package calridor.util;

import java.util.List;

/** Finds and runs ffmpeg through {@link Proc}. */
public final class Ffmpeg {
    /** PATH first, then the usual install places a launcher's PATH may leave out. */
    private static final List<String> CANDIDATES = List.of(
            "ffmpeg",
            "/usr/bin/ffmpeg",
            "/usr/local/bin/ffmpeg",
            "/opt/homebrew/bin/ffmpeg",
            "C:\\ffmpeg\\bin\\ffmpeg.exe");

    private Ffmpeg() {
    }

    /** The first candidate that starts, or null when there is none. Starts processes, so it may be slow. */
    public static String find() {
        for (String candidate : CANDIDATES) {
            if (Proc.canStart(candidate)) return candidate;
        }
        return null;
    }

    /** Runs {@code argv} (the binary from {@link #find()} first): null on success, otherwise the reason. */
    public static String run(List<String> argv) {
        return Proc.run(argv);
    }
}
