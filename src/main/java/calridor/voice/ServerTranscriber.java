package calridor.voice;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import com.google.gson.JsonObject;

import calridor.module.client.ServerBridge;

/**
 * The "server" provider: sends PCM to the cloud relay and takes back text.
 *
 * <p>Out: {@code {"type":"voice","id":n,"rate":48000,"pcm":<base64 of 16-bit little-endian mono>}}.
 * In, routed here by {@link ServerBridge} through {@link #onReply}:
 * {@code {"type":"voice","id":n,"ok":true,"text":"..."}}, where a missing {@code text} means the
 * relay does not return transcripts, or {@code {"type":"voice","id":n,"ok":false,"error":"..."}}.
 *
 * <p>{@link #transcribe} blocks until the answer comes and calls back on the calling thread, so
 * callers run it off the client thread.
 */
public final class ServerTranscriber implements Transcriber {

    private static final long TIMEOUT_SECONDS = 30;
    private static final AtomicLong IDS = new AtomicLong();
    private static final Map<Long, CompletableFuture<JsonObject>> PENDING = new ConcurrentHashMap<>();

    /** An answer from the relay; one nobody waits for any more is dropped. */
    public static void onReply(JsonObject reply) {
        if (reply == null || !reply.has("id")) return;
        CompletableFuture<JsonObject> waiting = PENDING.remove(reply.get("id").getAsLong());
        if (waiting != null) waiting.complete(reply);
    }

    @Override
    public String name() {
        return "server";
    }

    @Override
    public boolean available() {
        return ServerBridge.isConnected();
    }

    @Override
    public String unavailableReason() {
        return "not connected to the cloud relay";
    }

    @Override
    public void transcribe(short[] samples, Consumer<Result> onResult) {
        long start = System.currentTimeMillis();
        if (!available()) {
            onResult.accept(Result.failed(unavailableReason(), 0));
            return;
        }
        long id = IDS.incrementAndGet();
        CompletableFuture<JsonObject> answer = new CompletableFuture<>();
        PENDING.put(id, answer);
        Result result;
        try {
            ByteBuffer pcm = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
            for (short s : samples) pcm.putShort(s);
            JsonObject msg = new JsonObject();
            msg.addProperty("type", "voice");
            msg.addProperty("id", id);
            msg.addProperty("rate", VoiceClipRecorder.SAMPLE_RATE);
            msg.addProperty("pcm", Base64.getEncoder().encodeToString(pcm.array()));
            if (!ServerBridge.sendJson(msg)) {
                result = Result.failed("the relay did not take the audio", System.currentTimeMillis() - start);
            } else {
                JsonObject reply = answer.get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
                long millis = System.currentTimeMillis() - start;
                if (reply.has("ok") && !reply.get("ok").getAsBoolean()) {
                    result = Result.failed(reply.has("error") ? reply.get("error").getAsString() : "refused", millis);
                } else {
                    String text = reply.has("text") && !reply.get("text").isJsonNull() ? reply.get("text").getAsString() : null;
                    result = Result.ok(text, text == null ? List.of() : TermScanner.get().scan(text), millis);
                }
            }
        } catch (TimeoutException e) {
            result = Result.failed("the relay did not answer within " + TIMEOUT_SECONDS + "s", System.currentTimeMillis() - start);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            result = Result.failed("interrupted", System.currentTimeMillis() - start);
        } catch (Exception e) {
            result = Result.failed(String.valueOf(e.getMessage()), System.currentTimeMillis() - start);
        } finally {
            PENDING.remove(id);
        }
        onResult.accept(result);
    }
}
