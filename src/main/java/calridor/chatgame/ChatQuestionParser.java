package calridor.chatgame;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Pulls a chat-game question out of raw chat text, or detects the end of a
 * game or round. Matching runs on cleaned lines and the prompts are anchored
 * at the start of a line.
 */
public final class ChatQuestionParser {

    private static final Pattern COLOURS = Pattern.compile("(?i)§.");
    private static final Pattern CONTROL = Pattern.compile("[\\p{Cntrl}&&[^\\r\\n]]");

    // Small-capital letters and the plain lowercase letters they are read as.
    private static final String SMALLCAP_FROM = "\u0262\u026a\u0274\u0280\u028f\u0299\u029c\u029f\u1d00\u1d04\u1d05\u1d07\u1d0a\u1d0b\u1d0d\u1d0f\u1d18\u1d1b\u1d1c\u1d20\u1d21\u1d22\ua730\ua731\ua7af";
    private static final String SMALLCAP_TO   = "ginrybhlacdejkmoptuvwzfsq";

    private static final Pattern UNSCRAMBLE =
            Pattern.compile("(?i)^[^A-Za-z0-9]*unscramble\\s+this\\s+word\\s*[:：]\\s*([A-Za-z]+)");
    private static final Pattern TYPE =
            Pattern.compile("(?i)^[^A-Za-z0-9]*type\\s+(.+)$");

    // End-of-game lines name the chat game together with a closing word.
    private static final Pattern[] ENDED = {
            Pattern.compile("(?i)chat\\s*game.{0,24}(ended|over|finished|cancelled|canceled)"),
            Pattern.compile("(?i)(ended|over|finished|winner).{0,24}chat\\s*game"),
    };

    /**
     * A round also closes with "Time's up" or with a player announced as
     * having answered correctly. Anchored at the start of the line like the
     * prompts.
     */
    private static final Pattern[] ROUND_OVER = {
            Pattern.compile("(?i)^[^A-Za-z0-9]*time['’]?s\\s+up\\b"),
            Pattern.compile("(?i)^[^A-Za-z0-9]*[A-Za-z0-9_]{1,16}\\s+has\\s+(?:typed|unscrambled|solved|guessed)\\b.{0,40}?correct(?:ly)?\\b"),
    };

    private ChatQuestionParser() {}

    /** The first question found in the text, or empty if there is none. */
    public static Optional<ChatQuestion> parse(String raw) {
        for (String line : lines(raw)) {
            Matcher unscramble = UNSCRAMBLE.matcher(line);
            if (unscramble.find()) {
                return Optional.of(new ChatQuestion(ChatQuestion.Kind.UNSCRAMBLE, unscramble.group(1)));
            }
            Matcher type = TYPE.matcher(line);
            if (type.find()) {
                return Optional.of(new ChatQuestion(ChatQuestion.Kind.TYPE, type.group(1)));
            }
        }
        return Optional.empty();
    }

    /** Whether the text ends a chat game or a round. */
    public static boolean isEnd(String raw) {
        for (String line : lines(raw)) {
            for (Pattern p : ENDED) if (p.matcher(line).find()) return true;
            for (Pattern p : ROUND_OVER) if (p.matcher(line).find()) return true;
        }
        return false;
    }

    /** The text split into trimmed lines, with colours, control characters and small capitals cleaned. */
    private static String[] lines(String raw) {
        if (raw == null || raw.isEmpty()) return new String[0];
        String clean = COLOURS.matcher(raw).replaceAll("");
        clean = CONTROL.matcher(clean).replaceAll("");
        clean = foldDecoration(clean);
        String[] parts = clean.split("\\R");
        for (int i = 0; i < parts.length; i++) parts[i] = parts[i].trim();
        return parts;
    }

    /** Replace each small capital with its plain letter; pass the rest through unchanged. */
    private static String foldDecoration(String s) {
        StringBuilder sb = null;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int at = SMALLCAP_FROM.indexOf(c);
            if (at < 0) continue;
            if (sb == null) sb = new StringBuilder(s);
            sb.setCharAt(i, SMALLCAP_TO.charAt(at));
        }
        return sb == null ? s : sb.toString();
    }
}
