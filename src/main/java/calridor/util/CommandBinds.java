package calridor.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_1657;
import net.minecraft.class_310;

import calridor.CalridorClient;
import calridor.command.CommandHandler;
import calridor.config.ConfigManager;

/**
 * Key-to-command-line binds, stored in the config under {@code cmdbind.<key>}.
 *
 * <p>How a stored line runs depends on what it starts with:
 * <ul>
 *   <li>{@code say } - chat, sent as the player.</li>
 *   <li>{@code .} - a client command, run through {@link CommandHandler}.</li>
 *   <li>{@code /} - a server command.</li>
 * </ul>
 */
public final class CommandBinds {

    /** How many keys a player may bind at once. */
    public static final int MAX_BINDS = 10;

    // Config key prefix shared by every bind.
    private static final String PREFIX = "cmdbind.";

    // Longest command line a bind keeps; longer lines are cut.
    private static final int MAX_PAYLOAD = 256;

    /**
     * Set by the first IRC warning in say(). Nothing in this class clears it, so that warning
     * appears at most once while the class is loaded.
     */
    private static boolean ircWarned;

    private CommandBinds() {
    }

    /**
     * Returns null while the client is missing, torn down or has no config yet. Every caller
     * treats null as "no binds" and does nothing.
     */
    private static ConfigManager config() {
        CalridorClient client = CalridorClient.getInstance();
        if (client == null || client.isDestructed() || client.getConfigManager() == null) {
            return null;
        }
        return client.getConfigManager();
    }

    /**
     * Example: key 71 is stored under "cmdbind.71".
     */
    private static String key(int keyCode) {
        return PREFIX + keyCode;
    }

    /**
     * Every bound key, lowest first.
     */
    public static List<Integer> boundKeys() {
        ConfigManager cm = config();
        if (cm == null) {
            return List.of();
        }
        List<Integer> out = new ArrayList<>();
        for (String k : cm.rawKeys()) {
            // Config keys that start with the prefix but end in something other than an int, such
            // as "cmdbind.x", are skipped.
            if (!k.startsWith(PREFIX)) {
                continue;
            }
            try {
                out.add(Integer.parseInt(k.substring(PREFIX.length())));
            } catch (NumberFormatException ignored) {
                // not one of ours
            }
        }
        // Sorted as ints, so 9 comes before 10. Sorting the raw key strings would put "cmdbind.10"
        // first.
        Collections.sort(out);
        return out;
    }

    /** What {@code keyCode} fires, or {@code null} when nothing is bound to it. */
    public static String payload(int keyCode) {
        ConfigManager cm = config();
        return cm == null ? null : cm.getRaw(key(keyCode), null);
    }

    /**
     * Binds a command line to a key, overwriting what was there.
     *
     * @return {@code null} when the bind was made, otherwise the reason it was not
     */
    public static String add(int keyCode, String payload) {
        // Zero and negative codes are refused before anything is stored.
        if (keyCode <= 0) {
            return "That is not a key";
        }
        // Sanitising before the checks means the length cap and the runnable test apply to the
        // exact line that gets stored.
        String clean = sanitise(payload);
        if (clean.isEmpty()) {
            return "Nothing to run";
        }
        if (!isRunnable(clean)) {
            return "Expected .command, /command or say something - got §f" + clean;
        }
        ConfigManager cm = config();
        if (cm == null) {
            return "Config is not ready";
        }
        // Overwriting an existing bind never runs into the cap; only a new key can.
        boolean replacing = cm.getRaw(key(keyCode), null) != null;
        // With 10 binds already stored, rebinding one of those keys still succeeds, but an
        // eleventh key is refused.
        if (!replacing && boundKeys().size() >= MAX_BINDS) {
            return "You have " + MAX_BINDS + " binds already. .bind del <key> to drop one";
        }
        cm.putRaw(key(keyCode), clean);
        cm.autoSave();
        return null;
    }

    /**
     * Drops the bind on {@code keyCode}.
     *
     * @return {@code true} when there was one
     */
    public static boolean remove(int keyCode) {
        ConfigManager cm = config();
        // A missing bind returns false and leaves the config unsaved.
        if (cm == null || cm.getRaw(key(keyCode), null) == null) {
            return false;
        }
        cm.removeRaw(key(keyCode));
        cm.autoSave();
        return true;
    }

    /** Drops every bind, and says how many there were. */
    public static int clear() {
        ConfigManager cm = config();
        if (cm == null) {
            return 0;
        }
        int n = 0;
        // Iterates a fresh list from boundKeys(), not the config's own keys, so removing entries
        // inside the loop is allowed.
        for (int code : boundKeys()) {
            if (cm.getRaw(key(code), null) == null) {
                continue;
            }
            cm.removeRaw(key(code));
            n++;
        }
        // Saves only when at least one bind was removed.
        if (n > 0) {
            cm.autoSave();
        }
        return n;
    }

    /**
     * Runs whatever is bound to {@code keyCode}, once.
     *
     * <ul>
     *   <li>{@code say text} is sent as chat.</li>
     *   <li>{@code .command} runs through {@link CommandHandler}.</li>
     *   <li>{@code /command} is sent to the server.</li>
     *   <li>Anything else is only logged.</li>
     * </ul>
     */
    public static void fire(int keyCode) {
        String payload = payload(keyCode);
        if (payload == null) {
            return;
        }

        // The order of these tests decides the route. "say " is tested first, so a line like ".say
        // hi" goes to CommandHandler and is not sent as chat.
        if (payload.startsWith("say ")) {
            // Drops the 4-character "say " prefix.
            say(payload.substring(4));
        } else if (payload.startsWith(".")) {
            CommandHandler.handle(payload);
        } else if (payload.startsWith("/")) {
            serverCommand(payload.substring(1));
        } else {
            // Only reached by stored lines that add() would have refused.
            Log.warn("[CommandBinds] bind " + keyCode + " is not runnable: " + payload);
        }
    }

    /**
     * Speaks {@code text} as the player.
     */
    private static void say(String text) {
        // Sanitised again because the text after "say " can start with spaces. Example: "say  hi"
        // becomes " hi", which trims to "hi".
        String clean = sanitise(text);
        if (clean.isEmpty()) {
            return;
        }

        class_310 client = class_310.method_1551();
        // When method_1562() is null there is nowhere to send, so nothing is sent.
        if (client.method_1562() == null) {
            return;
        }

        if (chatEatenByIrc()) {
            // While IRC is enabled it takes all chat: warn once and send nothing.
            if (!ircWarned) {
                ircWarned = true;
                warn("IRC is on and eats all chat - this bind is not sending to the server");
            }
            return;
        }

        try {
            client.method_1562().method_45729(clean);
        } catch (Throwable t) {
            // Send failures are logged here and never reach the key handler.
            Log.warn("[CommandBinds] chat send failed", t);
        }
    }

    /**
     * Runs {@code /command} on the server.
     */
    private static void serverCommand(String command) {
        String clean = sanitise(command);
        if (clean.isEmpty()) {
            return;
        }

        class_310 client = class_310.method_1551();
        if (client.method_1562() == null) {
            return;
        }
        try {
            // sent without the leading /
            client.method_1562().method_45730(clean);
        } catch (Throwable t) {
            Log.warn("[CommandBinds] command /" + clean + " failed", t);
        }
    }

    /**
     * Any failure while looking up the module counts as IRC off, so chat is still sent.
     */
    private static boolean chatEatenByIrc() {
        try {
            CalridorClient client = CalridorClient.getInstance();
            if (client == null || client.isDestructed() || client.getModuleManager() == null) {
                return false;
            }
            var irc = client.getModuleManager().getModule("IRC");
            return irc != null && irc.isEnabled();
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Whether {@code payload} is something a key can run.
     */
    public static boolean isRunnable(String payload) {
        // Plain "say " with nothing after it is refused. A bare "." or "/" still passes.
        return payload.startsWith(".")
                || payload.startsWith("/")
                || (payload.startsWith("say ") && payload.length() > 4);
    }

    /**
     * Strips line breaks and other control characters, trims, and caps the line at
     * {@link #MAX_PAYLOAD} characters.
     */
    private static String sanitise(String payload) {
        // Null is treated as empty, which callers reject or ignore.
        if (payload == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(payload.length());
        for (int i = 0; i < payload.length(); i++) {
            char c = payload.charAt(i);
            if (c == '\r' || c == '\n' || Character.isISOControl(c)) {
                continue;
            }
            sb.append(c);
        }
        String clean = sb.toString().trim();
        // The cap is applied after control characters are removed and the text is trimmed. A
        // 300-character line keeps its first 256 characters.
        return clean.length() > MAX_PAYLOAD ? clean.substring(0, MAX_PAYLOAD) : clean;
    }

    private static void warn(String message) {
        class_1657 p = class_310.method_1551().field_1724;
        if (p != null) {
            ChatUtil.send(p, "§c" + message);
        }
        // Always logged, even when there is no player to show the chat copy to. Locale.ROOT keeps
        // the lowercasing independent of the default locale.
        Log.warn("[CommandBinds] " + message.toLowerCase(Locale.ROOT));
    }
}
