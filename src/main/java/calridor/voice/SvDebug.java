package calridor.voice;

import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import calridor.module.Module;
import calridor.util.Log;

/**
 * SVClip's diagnostic trace, shown in developer mode. Called from capture and worker threads.
 */
public final class SvDebug {

    private static final Set<String> SAID = ConcurrentHashMap.newKeySet();

    private SvDebug() {
    }

    /** Logs {@code msg} the first time {@code key} is seen, never again. */
    public static void once(String key, String msg) {
        if (SAID.add(key) && Module.isDeveloperMode()) Log.info("[SVClip] " + msg);
    }

    public static void log(String msg) {
        if (Module.isDeveloperMode()) Log.info("[SVClip] " + msg);
    }

    public static void event(String msg) {
        if (Module.isDeveloperMode()) Log.info("[SVClip] " + msg);
    }

    /** Samples at 48 kHz as a seconds label: 72000 gives "1.5s". */
    public static String seconds(int samples) {
        return String.format(Locale.ROOT, "%.1fs", samples / (double) VoiceClipRecorder.SAMPLE_RATE);
    }
}
