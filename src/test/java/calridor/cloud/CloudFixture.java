package calridor.cloud;

import static org.junit.jupiter.api.Assertions.fail;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import standin.cloud.CloudServer;

/** Starts the stand-in cloud on the port the mod's ENDPOINT names, and a plain relay peer. */
public final class CloudFixture {
    static {
        // A free port for this run, unless the mod's endpoint is already fixed.
        if (System.getProperty("calridor.cloud") == null) {
            try (ServerSocket s = new ServerSocket(0)) {
                System.setProperty("calridor.cloud", "http://127.0.0.1:" + s.getLocalPort());
            } catch (java.io.IOException ignored) {
            }
        }
    }

    private CloudFixture() {}

    public static CloudServer start(Path releases, Path skins, String... approved) throws Exception {
        // a restart may find the port briefly taken (the mod's own reconnect attempts): try again
        for (int i = 0; ; i++) {
            try {
                return CloudServer.start(URI.create(CloudManager.ENDPOINT).getPort(), releases, skins, approved);
            } catch (java.net.BindException e) {
                if (i == 50) throw e;
                Thread.sleep(100);
            }
        }
    }

    static void await(String what, BooleanSupplier ok) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (!ok.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    /** Another user on the relay, speaking the wire directly. */
    public static final class Peer {
        final BlockingQueue<JsonObject> frames = new LinkedBlockingQueue<>();
        final WebSocket ws;

        public Peer(String name) {
            ws = new OkHttpClient().newWebSocket(new Request.Builder()
                    .url(CloudManager.ENDPOINT.replaceFirst("^http", "ws") + "/relay").build(), new WebSocketListener() {
                @Override public void onOpen(WebSocket w, Response r) { w.send("{\"type\":\"auth\",\"name\":\"" + name + "\"}"); }
                @Override public void onMessage(WebSocket w, String t) { frames.add(JsonParser.parseString(t).getAsJsonObject()); }
            });
        }

        /** A peer whose login has ended (its first sync list came); frames before that are dropped. */
        public static Peer online(String name) throws InterruptedException {
            Peer p = new Peer(name);
            p.next("sync-list");
            return p;
        }

        public void send(String json) { ws.send(json); }

        /** The next frame of this type (others are skipped). */
        public JsonObject next(String type) throws InterruptedException {
            long end = System.currentTimeMillis() + 20_000;
            for (JsonObject m; (m = frames.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; )
                if (type.equals(m.get("type").getAsString())) return m;
            return fail("no " + type + " frame");
        }

        public void close() { ws.close(1000, null); }
    }
}
