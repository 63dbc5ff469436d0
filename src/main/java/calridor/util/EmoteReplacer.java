/*
 * Converts short text codes into emoticon strings and maps emoticon strings back to their codes.
 * replace substitutes every code, and getOriginal does the reverse lookup for one string.
 * splitWithEmotes breaks text that is already converted into plain and emote segments, and each
 * emote segment keeps its code.
 */
package calridor.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EmoteReplacer {
    /**
     * Insertion order sets the order in which replace applies keys, and it breaks equal-length
     * ties in splitWithEmotes.
     */
    private static final Map<String, String> REPLACEMENTS = new LinkedHashMap<>();

    static {
        REPLACEMENTS.put(">w<", "(*>﹏<*)′");
        REPLACEMENTS.put(">//<", "(^///^)");
        REPLACEMENTS.put(">/<", "::>_<::");
        REPLACEMENTS.put(">_<", "＞﹏＜");
        REPLACEMENTS.put(":shrug:", "¯\\_(ツ)_/¯");
        REPLACEMENTS.put(":happy:", "(*^_^*)");
        REPLACEMENTS.put(":struck:", "(*✧w✧*)");
        REPLACEMENTS.put(":sad:", "(*⌒*)");
        REPLACEMENTS.put(":shock:", "⚆_⚆");
    }

    public static String replace(String text) {
        if (text == null || text.isEmpty()) return text;

        String result = text;
        // Each key is applied to the output of the earlier ones, so text produced by an earlier
        // replacement is also searched by later keys.
        for (var entry : REPLACEMENTS.entrySet()) {
            result = result.replace(entry.getKey(), entry.getValue());
        }
        return result;
    }

    public static String getOriginal(String replacement) {
        // Unlike replace, empty input returns null here. So does any string that matches no value
        // exactly.
        if (replacement == null || replacement.isEmpty()) return null;

        for (var entry : REPLACEMENTS.entrySet()) {
            if (entry.getValue().equals(replacement)) {
                return entry.getKey();
            }
        }
        return null;
    }

    public static List<EmoteSegment> splitWithEmotes(String text) {
        List<EmoteSegment> segments = new ArrayList<>();

        // Null or empty text still yields one non-emote segment holding that same value.
        if (text == null || text.isEmpty()) {
            segments.add(new EmoteSegment(text, false, null));
            return segments;
        }

        String current = text;
        while (!current.isEmpty()) {
            int bestStart = -1;
            int bestLen = 0;
            String bestOriginal = null;
            String bestReplacement = null;

            // Searches for the emoticon values, not the codes. The earliest index wins; at the
            // same index the longer value wins, and at equal length the earlier entry stays.
            for (var entry : REPLACEMENTS.entrySet()) {
                String orig = entry.getKey();
                String repl = entry.getValue();
                int idx = current.indexOf(repl);
                if (idx >= 0) {
                    if (bestStart == -1 || idx < bestStart || (idx == bestStart && repl.length() > bestLen)) {
                        bestStart = idx;
                        bestLen = repl.length();
                        bestOriginal = orig;
                        bestReplacement = repl;
                    }
                }
            }

            if (bestStart == -1) {
                segments.add(new EmoteSegment(current, false, null));
                break;
            }

            if (bestStart > 0) {
                segments.add(new EmoteSegment(current.substring(0, bestStart), false, null));
            }

            segments.add(new EmoteSegment(bestReplacement, true, bestOriginal));
            // For example, "hi ⚆_⚆!" yields "hi ", then an emote "⚆_⚆" with original ":shock:",
            // then "!".
            current = current.substring(bestStart + bestLen);
        }

        return segments;
    }

    public static class EmoteSegment {
        public final String text;
        public final boolean isEmote;
        public final String original;

        public EmoteSegment(String text, boolean isEmote, String original) {
            this.text = text;
            this.isEmote = isEmote;
            this.original = original;
        }
    }
}
