package calridor.music;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.minecraft.class_310;

import calridor.cloud.CloudManager;
import calridor.util.Log;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Shares imported tracks through the cloud by content hash: the jam host uploads the Ogg to
 * {@code PUT /api/music/<sha>}, a listener downloads it from {@code GET /api/music/<sha>} into
 * the music folder. Callbacks run on the client thread.
 */
public final class MusicShare {

    /** The library's own track limit (64 MiB). */
    private static final int MAX_BYTES = 64 << 20;

    private static final MusicShare INSTANCE = new MusicShare();

    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build();

    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "calridor-music-share");
        t.setDaemon(true);
        return t;
    });

    private MusicShare() { }

    public static MusicShare get() { return INSTANCE; }

    /** Uploads an imported track; {@code done} gets null on success, otherwise the problem. */
    public void upload(MusicTrack track, Consumer<String> done) {
        this.worker.execute(() -> {
            String problem;
            try {
                byte[] bytes = MusicLibrary.get().loadBytes(track);
                Request req = new Request.Builder().url(url(track.key()))
                        .put(RequestBody.create(bytes, MediaType.get("audio/ogg"))).build();
                try (Response resp = HTTP.newCall(req).execute()) {
                    problem = resp.isSuccessful() ? null : "the cloud answered " + resp.code();
                }
            } catch (Throwable t) {
                Log.warn("[Music] upload of " + track.title() + " failed", t);
                problem = String.valueOf(t.getMessage());
            }
            deliver(done, problem);
        });
    }

    /**
     * Fetches the track with content hash {@code sha} unless the library has it already, stores
     * it in the music folder and hands back the library's track for it, or null on failure.
     */
    public void fetch(String sha, String title, Consumer<MusicTrack> done) {
        this.worker.execute(() -> {
            MusicTrack local = MusicLibrary.get().byKey(sha);
            try {
                if (local == null) local = this.download(sha, title);
            } catch (Throwable t) {
                Log.warn("[Music] fetch of " + sha + " failed", t);
            }
            deliver(done, local);
        });
    }

    private MusicTrack download(String sha, String title) throws IOException {
        if (sha == null || !sha.matches("[0-9a-f]{64}")) throw new IOException("not a content hash");
        byte[] bytes;
        try (Response resp = HTTP.newCall(new Request.Builder().url(url(sha)).build()).execute()) {
            if (!resp.isSuccessful() || resp.body() == null) throw new IOException("http " + resp.code());
            try (InputStream in = resp.body().byteStream()) {
                bytes = in.readNBytes(MAX_BYTES + 1);
            }
        }
        if (bytes.length > MAX_BYTES) throw new IOException("track is too large");
        // Only the exact bytes that were asked for, and only Vorbis, go into the library.
        if (!sha.equals(MusicLibrary.sha256(bytes))) throw new IOException("content does not match its hash");
        if (!Importer.isVorbis(bytes)) throw new IOException("not a Vorbis file");
        String base = title == null || title.isBlank() ? "shared " + sha.substring(0, 12) : title;
        Importer.store(MusicLibrary.get().dir(), base, bytes);
        MusicLibrary.get().reloadBlocking();
        return MusicLibrary.get().byKey(sha);
    }

    private static String url(String sha) {
        return CloudManager.ENDPOINT + "/api/music/" + sha;
    }

    private static <T> void deliver(Consumer<T> done, T value) {
        if (done == null) return;
        class_310 mc = class_310.method_1551();
        if (mc == null) done.accept(value);
        else mc.execute(() -> done.accept(value));
    }
}
