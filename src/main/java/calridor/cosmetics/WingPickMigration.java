/*
 * Shifts saved wing model picks once, across every .cfg file in the calridor configs folder and
 * the wardrobe.json file. run resolves the calridor folder under the directory from
 * class_310.method_1551().field_1697, stops if the marker exists, writes the marker, and then
 * rewrites both kinds of file. Each rewrite reads the whole file, passes it through replaceAll
 * with its own pattern and remap, and writes it back only when the text changed. Failures are
 * logged per file and do not stop the other file kinds from being processed.
 */
package calridor.cosmetics;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_310;

import calridor.util.Log;

/**
 * Rewrites saved wing picks once, in every config file and in the wardrobe file, so that the
 * stored indices point past the two newly inserted models. A marker file under the calridor
 * folder records that the rewrite has run.
 */
public final class WingPickMigration {

    /**
     * Only the marker file's existence is checked, not its content; deleting it makes the next run
     * shift the indices again, and remap applied twice moves a pick by four.
     */
    private static final String MARKER = "wing-picks-v2";

    private static final int INSERTED_AT = 1;
    private static final int OLD_MAX = 8;

    /**
     * MULTILINE lets ^ match at each line start, so every wingModel line in a config is rewritten;
     * only unsigned digits match, so a negative value is left alone.
     */
    private static final Pattern CONFIG_LINE =
            Pattern.compile("^S:Cosmetics:wingModel=(\\d+)", Pattern.MULTILINE);
    /**
     * Group 1 captures the original spacing around the colon so the rewrite changes only the
     * number.
     */
    private static final Pattern WARDROBE_KEY =
            Pattern.compile("\"wingModel\"(\\s*:\\s*)(\\d+)");

    private WingPickMigration() {}

    public static void run() {
        Path base = class_310.method_1551().field_1697.toPath().resolve("calridor");
        Path marker = base.resolve(MARKER);
        if (Files.exists(marker)) return;

        try {
            Files.createDirectories(base);
            // The marker is written before any rewrite, so a failure partway through the files is
            // not retried on the next start; if this write fails, no file is touched.
            Files.writeString(marker, "2\n");
        } catch (IOException e) {
            Log.warn("[WingPickMigration] marker write failed", e);
            return;
        }

        int configs = rewriteConfigs(base.resolve("configs"));
        boolean wardrobe = rewriteWardrobe(base.resolve("wardrobe.json"));

        if (calridor.module.Module.isDeveloperMode())
            System.out.println("[wing-picks] migrated " + configs + " config(s)"
                    + (wardrobe ? " and the wardrobe" : ""));
    }

    private static int rewriteConfigs(Path configDir) {
        int changed = 0;
        // A missing configs folder throws here and is logged, giving a count of 0; an error inside
        // one file, including a number too large for parseInt, skips only that file.
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(configDir, "*.cfg")) {
            for (Path p : ds) {
                try {
                    String content = Files.readString(p);
                    String out = replaceAll(content, CONFIG_LINE,
                            m -> "S:Cosmetics:wingModel=" + remap(Integer.parseInt(m.group(1))));
                    if (!out.equals(content)) {
                        Files.writeString(p, out);
                        changed++;
                    }
                } catch (Exception e) {
                    Log.warn("[WingPickMigration] " + p.getFileName() + " skipped", e);
                }
            }
        } catch (IOException e) {
            Log.warn("[WingPickMigration] no configs rewritten", e);
        }
        return changed;
    }

    private static boolean rewriteWardrobe(Path file) {
        try {
            // A missing wardrobe counts as unchanged rather than as an error.
            if (!Files.exists(file)) return false;
            String content = Files.readString(file);
            String out = replaceAll(content, WARDROBE_KEY,
                    m -> "\"wingModel\"" + m.group(1) + remap(Integer.parseInt(m.group(2))));
            if (out.equals(content)) return false;
            Files.writeString(file, out);
            return true;
        } catch (Exception e) {
            Log.warn("[WingPickMigration] wardrobe skipped", e);
            return false;
        }
    }

    /**
     * Old picks 1 through 8 move up by two, so 1 becomes 3 and 8 becomes 10; 0 and anything above
     * 8 stay as they are.
     */
    private static int remap(int old) {
        return (old >= INSERTED_AT && old <= OLD_MAX) ? old + 2 : old;
    }

    private static String replaceAll(String text, Pattern pattern,
                                     Function<Matcher, String> replacer) {
        Matcher m = pattern.matcher(text);
        StringBuilder sb = new StringBuilder(text.length());
        int last = 0;
        while (m.find()) {
            // Copies the unmatched text since the previous match, then the replacement built from
            // the current match.
            sb.append(text, last, m.start()).append(replacer.apply(m));
            last = m.end();
        }
        if (last == 0) return text; // no matches
        return sb.append(text, last, text.length()).toString();
    }
}
