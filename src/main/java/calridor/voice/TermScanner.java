/*
 * Matches words in transcribed speech against a list of terms read once from a bundled text
 * resource. Every public instance method first calls load(), which parses the resource into a
 * form-to-term map for single-token lookups and a list of phrase terms for whole-phrase searches.
 * Input text and term words both pass through normalize(), so lookups compare lowercase ASCII
 * letters, digits and apostrophes separated by single spaces. Token lookups also retry with
 * stretched letters shortened, so a drawn-out spelling can still find its term.
 */
package calridor.voice;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class TermScanner {

    /**
     * Read with Class.getResourceAsStream, so the leading slash makes the path absolute from the
     * classpath root.
     */
    private static final String RESOURCE = "/assets/calridor/svclip/terms.txt";

    /**
     * words holds the normalized words in file order and forms the lookup keys built by formsOf;
     * forbidden terms are never put in the form map and are found only through phrase().
     */
    public record Term(String id, String label, List<String> words, List<String> forms,
                       boolean trim, boolean forbidden) {

        // Only forbidden terms are matched as a whole phrase; the rest match word by word.
        public String phrase() {
            return forbidden ? String.join(" ", words) : "";
        }
    }

    /**
     * at is a character offset into the normalized text, not into the raw input; word is the
     * matching token or the whole phrase.
     */
    public record Hit(String id, String label, String word, int at) {}

    private static final TermScanner INSTANCE = new TermScanner();

    public static TermScanner get() {
        return INSTANCE;
    }

    private final List<Term> terms = new ArrayList<>();
    /**
     * Maps each lookup form to the first term that listed it; a later term with the same form does
     * not replace it.
     */
    private final Map<String, Term> byForm = new LinkedHashMap<>();
    /**
     * Holds terms that are forbidden or whose word field contains a space; scan and termOf search
     * these through phrase().
     */
    private final List<Term> phrases = new ArrayList<>();
    private final Map<String, String> labels = new LinkedHashMap<>();
    /**
     * Empty once loading succeeded; otherwise a message naming the resource and the failure.
     */
    private String problem = "";
    private boolean loaded;

    private TermScanner() {}

    public List<Term> terms() {
        load();
        // List.copyOf hands callers an unmodifiable snapshot, so they cannot change the scanner's
        // own list.
        return List.copyOf(terms);
    }

    public boolean ready() {
        load();
        return !terms.isEmpty();
    }

    public String problem() {
        load();
        return problem;
    }

    public String labelOf(String id) {
        load();
        String label = labels.get(id);
        // Unknown ids and blank labels fall back to the word "term".
        return label == null || label.isBlank() ? "term" : label;
    }

    public boolean isTerm(String word) {
        load();
        return termOf(word) != null;
    }

    public Term termOf(String word) {
        load();
        String flat = normalize(word);
        // The whole normalized input is tried first as one form, which also matches a multi-word
        // form that formsOf stored whole.
        Term direct = matchToken(flat);
        if (direct != null) {
            return direct;
        }
        if (flat.isEmpty()) {
            return null;
        }
        // Non-forbidden phrase terms have an empty phrase() and are skipped; a forbidden term
        // matches when its words appear as whole words anywhere in the input.
        for (Term term : phrases) {
            String joined = term.phrase();
            if (joined.isEmpty()) {
                continue;
            }
            if (indexOfWord(flat, joined) >= 0) {
                return term;
            }
        }
        return null;
    }

    public List<Hit> scan(String text) {
        load();
        List<Hit> hits = new ArrayList<>();
        String flat = normalize(text);
        if (flat.isEmpty()) {
            return hits;
        }

        // normalize leaves single spaces and no leading or trailing space, so adding each token's
        // length plus one keeps cursor on the next token's start: in "no way", "way" gets offset
        // 3.
        int cursor = 0;
        for (String token : flat.split(" ")) {
            Term term = matchToken(token);
            if (term != null) {
                hits.add(new Hit(term.id(), term.label(), token, cursor));
            }
            cursor += token.length() + 1;
        }

        // Only the first whole-word occurrence of each phrase is reported; phrase() is empty for
        // non-forbidden terms, so indexOfWord returns -1 for them.
        for (Term term : phrases) {
            int at = indexOfWord(flat, term.phrase());
            if (at >= 0) {
                hits.add(new Hit(term.id(), term.label(), term.phrase(), at));
            }
        }

        // List.sort is stable, so at equal offsets the token hits stay ahead of the phrase hits.
        hits.sort(Comparator.comparingInt(Hit::at));
        return hits;
    }

    public static String normalize(String raw) {
        if (raw == null || raw.isEmpty()) {
            return "";
        }
        // NFKD splits an accented letter into its base letter plus a combining mark, so "é"
        // becomes "e" once the mark is dropped below.
        String flat = Normalizer.normalize(raw.toLowerCase(Locale.ROOT), Normalizer.Form.NFKD);
        StringBuilder out = new StringBuilder(flat.length());
        for (int i = 0; i < flat.length(); i++) {
            char c = flat.charAt(i);
            // Drop combining diacritical marks left over from decomposition.
            if (c >= '\u0300' && c <= '\u036f') {
                continue;
            }
            // Anything else, including letters outside a to z such as "ß" or non-Latin scripts,
            // becomes a space: "Café-Bar!" ends up as "cafe bar".
            boolean keep = (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '\'';
            out.append(keep ? c : ' ');
        }
        return squeezeSpaces(out.toString());
    }

    public static List<String> tokenize(String text) {
        String flat = normalize(text);
        // Empty input yields an empty list rather than a list with one empty token.
        return flat.isEmpty() ? List.of() : List.of(flat.split(" "));
    }

    public static String squelchStutter(String text) {
        // Works on the raw text without normalizing it; runs of three or more of any character,
        // spaces included, shrink to two, so "sooooo" becomes "soo".
        return text == null ? "" : squeeze(text, 3, 2);
    }

    private Term matchToken(String token) {
        if (token == null || token.isEmpty()) {
            return null;
        }
        Term direct = byForm.get(token);
        if (direct != null) {
            return direct;
        }
        // The stutter retries run only when some character repeats three times in a row, so "good"
        // is looked up only as written.
        if (!hasRun(token, 3)) {
            return null;
        }
        // First keep doubled letters ("goooood" becomes "good"), then collapse every repeat to one
        // letter ("nooo" becomes "no") for words spelled with single letters.
        Term stuttered = byForm.get(squeeze(token, 3, 2));
        if (stuttered != null) {
            return stuttered;
        }
        return byForm.get(squeeze(token, 2, 1));
    }

    // Shortens every run of at least minRun equal characters to keep characters.
    private static String squeeze(String text, int minRun, int keep) {
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length();) {
            int j = i + 1;
            while (j < text.length() && text.charAt(j) == text.charAt(i)) {
                j++;
            }
            int run = j - i;
            // With minRun 3 and keep 2, "aaab" has a run of 3 for "a", which is cut to "aa",
            // giving "aab"; runs shorter than minRun are copied whole.
            out.append(text, i, i + (run >= minRun ? Math.min(keep, run) : run));
            i = j;
        }
        return out.toString();
    }

    private static boolean hasRun(String text, int minRun) {
        int run = 1;
        for (int i = 1; i < text.length(); i++) {
            // Returns as soon as a run reaches minRun; a string shorter than minRun always returns
            // false.
            run = text.charAt(i) == text.charAt(i - 1) ? run + 1 : 1;
            if (run >= minRun) {
                return true;
            }
        }
        return false;
    }

    private static String squeezeSpaces(String text) {
        StringBuilder out = new StringBuilder(text.length());
        // Starting as if just after a space drops leading spaces; the loop collapses inner runs to
        // one space, and the trim below removes a trailing one.
        boolean space = true;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == ' ') {
                if (!space) {
                    out.append(' ');
                }
                space = true;
            } else {
                out.append(c);
                space = false;
            }
        }
        int end = out.length();
        while (end > 0 && out.charAt(end - 1) == ' ') {
            end--;
        }
        out.setLength(end);
        return out.toString();
    }

    /**
     * Returns the first index where needle is bounded by spaces or by the string's ends; an empty
     * needle never matches.
     */
    private static int indexOfWord(String haystack, String needle) {
        if (needle.isEmpty()) {
            return -1;
        }
        int from = 0;
        while (true) {
            int at = haystack.indexOf(needle, from);
            if (at < 0) {
                return -1;
            }
            boolean leftOk = at == 0 || haystack.charAt(at - 1) == ' ';
            int end = at + needle.length();
            boolean rightOk = end == haystack.length() || haystack.charAt(end) == ' ';
            if (leftOk && rightOk) {
                return at;
            }
            // Retrying one character later finds a bounded match after an embedded one: "scar" in
            // "oscar scar" is first seen at 1, rejected, then found at 6.
            from = at + 1;
        }
    }

    private synchronized void load() {
        if (loaded) {
            return;
        }
        // Set before reading, so a missing or broken resource is tried only once and later calls
        // return with problem already set.
        loaded = true;
        try (InputStream in = TermScanner.class.getResourceAsStream(RESOURCE)) {
            if (in == null) {
                problem = RESOURCE + " is missing from the jar";
                return;
            }
            parse(in);
        } catch (IOException | RuntimeException e) {
            problem = RESOURCE + ": " + e;
            return;
        }
        if (terms.isEmpty()) {
            problem = RESOURCE + " listed no terms";
            return;
        }
        problem = "";
    }

    private void parse(InputStream in) throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            // Counts every physical line, blanks and comments included, so error messages point at
            // the line in the file.
            int number = 0;
            while ((line = reader.readLine()) != null) {
                number++;
                String text = line.trim();
                if (text.isEmpty() || text.startsWith("#")) {
                    continue;
                }
                // A leading "!" marks a forbidden term; the rest of the line then follows the same
                // id | label | words layout.
                boolean forbidden = text.startsWith("!");
                if (forbidden) {
                    text = text.substring(1).trim();
                }

                // Fields after the fourth are ignored.
                String[] parts = text.split("\\|");
                if (parts.length < 3) {
                    throw new IOException("line " + number + " needs id | label | words");
                }

                String id = parts[0].trim();
                String label = parts[1].trim();
                String words = parts[2].trim();
                boolean trim = true;
                if (parts.length > 3) {
                    String flag = parts[3].trim().toLowerCase(Locale.ROOT);
                    // Any flag other than these three spellings leaves trimming on.
                    trim = !(flag.equals("no-trim") || flag.equals("notrim") || flag.equals("trim:false"));
                }
                Set<String> forms = formsOf(words, trim);
                List<String> literal = new ArrayList<>();
                for (String word : words.trim().split("\\s+")) {
                    String base = normalize(word);
                    if (!base.isEmpty()) {
                        literal.add(base);
                    }
                }
                // forms is empty when every word normalizes to nothing, as with a word field of
                // punctuation only.
                if (id.isEmpty() || label.isEmpty() || forms.isEmpty()) {
                    throw new IOException("line " + number + " is incomplete");
                }

                Term term = new Term(id, label, List.copyOf(literal), List.copyOf(forms), trim, forbidden);
                terms.add(term);
                labels.putIfAbsent(id, label);
                if (forbidden || words.contains(" ")) {
                    phrases.add(term);
                }
                // Forbidden terms stay out of byForm, so matchToken never returns them and they
                // are found only as phrases.
                if (!forbidden) {
                    for (String form : forms) {
                        byForm.putIfAbsent(form, term);
                    }
                }
            }
        }
    }

    // Each word plus, when trimming, its forms with the last one or two letters cut off.
    private static Set<String> formsOf(String words, boolean trim) {
        Set<String> out = new LinkedHashSet<>();
        for (String word : words.trim().split("\\s+")) {
            String base = normalize(word);
            if (base.isEmpty()) {
                continue;
            }
            out.add(base);
            if (!trim) {
                continue;
            }
            // normalize can split one word into several tokens, as "rock-n-roll" becomes "rock n
            // roll"; trimming then applies to each token while the whole base is kept as well.
            for (String token : base.split(" ")) {
                // With trimming, "robbery" (7 letters) adds "robbe" and "robber", "crash" (5) adds
                // only "cras", and words of four letters or fewer add nothing.
                if (token.length() > 5) {
                    out.add(token.substring(0, token.length() - 2));
                }
                if (token.length() > 4) {
                    out.add(token.substring(0, token.length() - 1));
                }
            }
        }
        return out;
    }
}
