package calridor.util;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;

import net.minecraft.class_310;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import calridor.cloud.CloudManager;

/**
 * Knows the cloud's active release ({@code /updates.json}) and whether it is newer than the
 * running build. {@link #install()} (the {@code .update} command) downloads it next to the
 * running jar and swaps it in when the game closes.
 */
public final class UpdateManager {

    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build();

    private static volatile String latest = "";
    private static volatile boolean staged;

    private UpdateManager() {}

    /** Learns the active release in the background. */
    public static void init() {
        CloudManager.async(() -> {
            try (Response resp = HTTP.newCall(new Request.Builder().url(CloudManager.ENDPOINT + "/updates.json").build()).execute()) {
                if (!resp.isSuccessful() || resp.body() == null) throw new IOException("http " + resp.code());
                JsonObject o = JsonParser.parseString(resp.body().string()).getAsJsonObject();
                latest = o.has("version") ? o.get("version").getAsString() : "";
            } catch (Exception e) {
                Log.warn("[Update] Check failed: " + e);
            }
        });
    }

    /** A newer release than the running build is out. */
    public static boolean isAvailable() {
        return !latest.isEmpty() && compare(latest, BuildInfo.version()) > 0;
    }

    public static String latestVersion() {
        return latest;
    }

    /** Downloads the newer release; it replaces the running jar when the game closes. */
    public static void install() {
        String version = latest;
        if (!isAvailable()) { say("§7[§bUpdate§7] §fYou are on the latest version (" + BuildInfo.version() + ")"); return; }
        if (staged) { say("§7[§bUpdate§7] §f" + version + " is ready — it applies when you close the game"); return; }
        CloudManager.async(() -> {
            try {
                Path jar = Path.of(UpdateManager.class.getProtectionDomain().getCodeSource().getLocation().toURI());
                if (!Files.isRegularFile(jar)) throw new IOException("not running from a jar");
                Path part = jar.resolveSibling(jar.getFileName() + ".update");
                Request req = new Request.Builder().url(CloudManager.ENDPOINT + "/api/updates/download?version="
                        + URLEncoder.encode(version, StandardCharsets.UTF_8)).build();
                try (Response resp = HTTP.newCall(req).execute()) {
                    if (!resp.isSuccessful() || resp.body() == null) throw new IOException("http " + resp.code());
                    try (InputStream in = resp.body().byteStream()) {
                        Files.copy(in, part, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
                Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                    try { Files.move(part, jar, StandardCopyOption.REPLACE_EXISTING); } catch (IOException ignored) { }
                }, "calridor-update"));
                staged = true;
                say("§7[§bUpdate§7] §fDownloaded " + version + " — it applies when you close the game");
            } catch (Exception e) {
                say("§cUpdate failed: §f" + e.getMessage());
            }
        });
    }

    private static void say(String line) {
        class_310.method_1551().execute(() -> ChatUtil.send(line));
    }

    /** Compares dotted versions number by number; a non-numeric part counts as 0. */
    private static int compare(String a, String b) {
        String[] x = a.split("[.+-]"), y = b.split("[.+-]");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Integer.compare(part(x, i), part(y, i));
            if (c != 0) return c;
        }
        return 0;
    }

    private static int part(String[] p, int i) {
        try { return i < p.length ? Integer.parseInt(p[i].replaceAll("\\D", "")) : 0; } catch (NumberFormatException e) { return 0; }
    }
}
