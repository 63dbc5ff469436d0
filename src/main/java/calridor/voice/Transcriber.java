/*
 * Defines a speech-to-text engine that reports its name and availability and turns audio samples
 * into a Result delivered through a callback.
 */
package calridor.voice;

import java.util.List;
import java.util.function.Consumer;

public interface Transcriber {

    String name();

    boolean available();

    String unavailableReason();

    void transcribe(short[] samples, Consumer<Result> onResult);

    /**
     * text is null when ok is false; hits are copied on success, and flagged() is true only for a
     * successful result with at least one hit.
     */
    record Result(boolean ok, String text, List<TermScanner.Hit> hits, String error, long millis) {

        public boolean flagged() {
            return ok && !hits.isEmpty();
        }

        public static Result ok(String text, List<TermScanner.Hit> hits, long millis) {
            return new Result(true, text, List.copyOf(hits), "", millis);
        }

        public static Result failed(String error, long millis) {
            return new Result(false, null, List.of(), error, millis);
        }
    }
}
