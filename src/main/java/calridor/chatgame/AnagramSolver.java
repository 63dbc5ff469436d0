package calridor.chatgame;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Random;

import calridor.util.Log;

/**
 * Dictionary-and-signature anagram solver: every word is indexed by its
 * sorted letters, so a scrambled string is a single map lookup. At most four
 * words are kept per signature.
 *
 * <p>The vocabulary is a plain-text resource, one word per line.
 */
public final class AnagramSolver {

    static final String RESOURCE = "/assets/calridor/autochatgame/words.txt";

    // Cap on the words kept for one signature bucket.
    private static final int MAX_PER_SIGNATURE = 4;
    private static final int MIN_LENGTH = 2;
    private static final int MAX_LENGTH = 20;

    private final Map<String, List<String>> bySignature;
    private final int words;

    private AnagramSolver(Map<String, List<String>> bySignature, int words) {
        this.bySignature = bySignature;
        this.words = words;
    }

    /** Empty solver: every lookup misses. */
    public static AnagramSolver empty() {
        return new AnagramSolver(Collections.emptyMap(), 0);
    }

    /** Build the solver from the bundled resource; falls back to an empty solver on failure. */
    public static AnagramSolver load() {
        Map<String, List<String>> index = new HashMap<>();
        int kept = 0;
        try (InputStream in = AnagramSolver.class.getResourceAsStream(RESOURCE)) {
            if (in == null) {
                Log.warn("[AutoChatGame] word list " + RESOURCE + " is missing; answers will be guesses");
                return empty();
            }
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    String word = normalise(line);
                    if (word == null) continue;
                    List<String> bucket = index.computeIfAbsent(signature(word), k -> new ArrayList<>(2));
                    if (bucket.size() >= MAX_PER_SIGNATURE) continue;
                    bucket.add(word);
                    kept++;
                }
            }
        } catch (IOException | RuntimeException e) {
            Log.warn("[AutoChatGame] word list unreadable: " + e);
            return empty();
        }
        return new AnagramSolver(index, kept);
    }

    /** The real word a scrambled string is an anagram of, or empty if unknown. */
    public Optional<String> solve(String scrambled) {
        List<String> bucket = bucket(scrambled);
        return bucket == null || bucket.isEmpty() ? Optional.empty() : Optional.of(bucket.get(0));
    }

    /** A second real word for the same letters, or empty if there is none. */
    public Optional<String> decoy(String scrambled) {
        List<String> bucket = bucket(scrambled);
        if (bucket == null || bucket.size() < 2) return Optional.empty();
        return Optional.of(bucket.get(1));
    }

    /** The other real words sharing the scramble's letters, in bucket order (empty if unknown). */
    public List<String> alternatives(String scrambled) {
        List<String> bucket = bucket(scrambled);
        if (bucket == null || bucket.size() < 2) return List.of();
        return List.copyOf(bucket.subList(1, Math.min(bucket.size(), 5)));
    }

    /** How many words the solver indexed. */
    public int size() {
        return words;
    }

    private List<String> bucket(String scrambled) {
        if (scrambled == null || scrambled.isEmpty()) return null;
        return bySignature.get(signature(scrambled.toLowerCase(Locale.ROOT)));
    }

    private static String normalise(String raw) {
        if (raw == null) return null;
        String word = raw.trim().toLowerCase(Locale.ROOT);
        if (word.length() < MIN_LENGTH || word.length() > MAX_LENGTH) return null;
        for (int i = 0; i < word.length(); i++) {
            char c = word.charAt(i);
            boolean letter = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
            if (!letter) return null;
        }
        return word;
    }

    /** Sorted letters, the standard anagram signature. */
    static String signature(String word) {
        char[] letters = word.toCharArray();
        Arrays.sort(letters);
        return new String(letters);
    }

    /** A Fisher-Yates permutation of a word. */
    public static String shuffle(String word, Random rng) {
        if (word == null || word.length() < 2) return word;
        char[] letters = word.toCharArray();
        for (int i = letters.length - 1; i > 0; i--) {
            int j = rng.nextInt(i + 1);
            char swap = letters[i];
            letters[i] = letters[j];
            letters[j] = swap;
        }
        return new String(letters);
    }
}
