/*
 * Builds a key for the current server and dimension from the client instance. The key is the
 * server address, lower-cased and stripped of a single-colon port, joined by a bar to the
 * dimension id. Lookups fall back to "singleplayer" or "?" on missing data or any throwable, so
 * worldKey never returns null.
 */
package calridor.game;

import java.util.Locale;

import net.minecraft.class_310;
import net.minecraft.class_642;

public final class GameEnv {

    private GameEnv() {}

    public static String serverAddress() {
        try {
            class_310 mc = class_310.method_1551();
            if (mc == null) return "singleplayer";
            class_642 info = mc.method_1558();

            // A null or empty address also falls through to singleplayer.
            if (info != null && info.field_3761 != null && !info.field_3761.isEmpty())
                return info.field_3761;
        } catch (Throwable ignored) {
        }
        return "singleplayer";
    }

    public static String dimensionId() {
        try {
            class_310 mc = class_310.method_1551();
            if (mc == null || mc.field_1687 == null) return "?";
            return mc.field_1687.method_27983().toString();
        } catch (Throwable ignored) {
            return "?";
        }
    }

    public static String normaliseAddress(String address) {
        if (address == null) return "";
        String s = address.trim().toLowerCase(Locale.ROOT);
        // For example, " Host:25565 " becomes "host", while "fe80::1" has a second colon and stays
        // whole; a leading colon is never stripped because first must be above 0.
        int first = s.indexOf(':');

        // Strip a port only when there is exactly one colon, so IPv6 addresses stay intact
        if (first > 0 && s.indexOf(':', first + 1) == -1) s = s.substring(0, first);
        return s;
    }

    public static String worldKey() {
        // Key has the form address|dimension; for example, with no world loaded in singleplayer it
        // is "singleplayer|?".
        return normaliseAddress(serverAddress()) + "|" + dimensionId();
    }

    public static boolean sameWorld(String other) {
        return other != null && other.equals(worldKey());
    }
}
