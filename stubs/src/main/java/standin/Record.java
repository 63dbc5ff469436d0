/*
 * log appends to a synchronized list that is never cleared, and of copies the matching lines while
 * holding its lock.
 */
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in of the host (not Minecraft): what the mod asks of the game is recorded here and
 * printed as one line, e.g. "[chat] hello", "[packet] class_2868 slot=3", "[screen] ClickGuiScreen".
 */
public final class Record {
    public static final List<String> lines = Collections.synchronizedList(new ArrayList<>());
    public static volatile boolean print = true;

    private Record() {}

    public static void log(String kind, String text) {
        String line = "[" + kind + "] " + text;
        lines.add(line);
        if (print) System.out.println(line);
    }

    /** Lines recorded so far whose kind is {@code kind}, without the "[kind] " prefix. */
    public static List<String> of(String kind) {
        String p = "[" + kind + "] ";
        List<String> out = new ArrayList<>();
        synchronized (lines) {
            for (String l : lines) if (l.startsWith(p)) out.add(l.substring(p.length()));
        }
        return out;
    }
}
