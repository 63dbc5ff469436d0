package calridor.chatgame;

import java.util.Locale;

/**
 * A question asked in chat: its kind and the text it is about.
 */
public record ChatQuestion(Kind kind, String payload) {

    public enum Kind {
        /** Letters shuffled; answer is the real word. */
        UNSCRAMBLE,
        /** Text to copy exactly. */
        TYPE
    }

    public ChatQuestion {
        if (kind == null) throw new IllegalArgumentException("kind");
        payload = payload == null ? "" : payload.trim();
    }

    /** De-dup identity: kind plus the lowercased payload. */
    public String key() {
        return kind.name() + ":" + payload.toLowerCase(java.util.Locale.ROOT);
    }
}
