package calridor.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1657;
import net.minecraft.class_310;

/**
 * Players who are never targeted. The list is {@code calridor/ignored.txt} under the game folder,
 * one player name a line; blank lines and lines starting with {@code #} are skipped.
 */
public final class IgnoreManager {
    private static final Set<String> NAMES = ConcurrentHashMap.newKeySet();

    private IgnoreManager() {
    }

    public static void init() {
        Path file = class_310.method_1551().field_1697.toPath().resolve("calridor").resolve("ignored.txt");
        NAMES.clear();
        if (!Files.isRegularFile(file)) return;
        try {
            for (String line : Files.readAllLines(file)) {
                String name = line.trim();
                if (!name.isEmpty() && !name.startsWith("#")) NAMES.add(name.toLowerCase(Locale.ROOT));
            }
        } catch (IOException e) {
            Log.warn("[Ignore] could not read " + file, e);
        }
    }

    /** Names are matched without regard to case, as the game treats player names. */
    public static boolean isIgnored(class_1657 player) {
        if (player == null || NAMES.isEmpty()) return false;
        String name = player.method_7334().name();
        return name != null && NAMES.contains(name.toLowerCase(Locale.ROOT));
    }
}
