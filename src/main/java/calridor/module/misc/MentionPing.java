/*
 * Plays a notification sound through the client's sound manager from three static entry points:
 * chat lines containing the local player's name, IRC or private message calls, and social
 * notifications. Each entry point is gated by the module being enabled and by its own boolean
 * setting. Chat detection skips lines carrying the client's own tag and then drops echoes by
 * checking a synchronized deque of recent sends that onSentOwnMessage fills. The module instance
 * is looked up through the module manager on every call, so a client that is not ready yields
 * silence rather than an exception.
 */
package calridor.module.misc;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.class_1109;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_3417;

import calridor.CalridorClient;
import calridor.module.Category;
import calridor.module.Setting;
import calridor.util.Log;

/** Plays a sound when your name is mentioned in chat, when an IRC/private message arrives, or on a social-menu notification. */
public class MentionPing extends calridor.module.Module {

    /**
     * Index order matches selectedSound's switch: index 0 falls to the default case and indices 1
     * to 5 map to the listed cases.
     */
    private static final String[] SOUND_NAMES = {
            "Ping", "Pop", "Chime", "Bell", "Level Up", "Click"
    };

    public MentionPing() {
        super("MentionPing", "Plays a notification sound when someone mentions you, or when IRC/social messages arrive", Category.MISC);
        // The module starts enabled as soon as it is constructed.
        setEnabled(true);
    }

    @Override
    protected void initSettings() {
        // Choice setting with default index 0, labelled from SOUND_NAMES.
        addSetting(new Setting("sound", "Sound", 0, SOUND_NAMES)
                .tip("Notification sound to play"));
        // Each boolean setting takes default 1 within a range of 0 to 1, so every source starts
        // switched on.
        addSetting(new Setting("chatmentions", "Chat Mentions", 1, 0, 1, 1, Setting.Type.BOOLEAN)
                .tip("Play the sound when a chat message mentions you"));
        addSetting(new Setting("irc", "IRC Messages", 1, 0, 1, 1, Setting.Type.BOOLEAN)
                .tip("Play the sound when you receive an IRC or private message"));
        addSetting(new Setting("social", "Social Messages", 1, 0, 1, 1, Setting.Type.BOOLEAN)
                .tip("Play the sound on social menu notifications (DMs, party, friend activity)"));
    }

    /** Plays the sound when a chat message contains the player's name, unless it echoes a recent own message. */
    public static void onChatMessage(String rawMessage) {
        if (!enabled() || !setting("chatmentions").asBoolean()) return;
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;

        // Removes each § together with the character after it, so "§a[calridor] hi" becomes
        // "[calridor] hi" and the tag check ignores colour codes.
        String clean = rawMessage.replaceAll("§.", "");
        if (clean.contains("[calridor]")) return;

        String name = mc.field_1724.method_5477().getString();
        // The name test is a case-sensitive substring match on the unstripped message.
        if (name == null || name.isEmpty() || !rawMessage.contains(name)) return;

        if (matchesOwnSend(rawMessage)) return;

        Log.info("[MentionPing] chat mention by \"" + name + "\" in: " + rawMessage);
        play();
    }

    private record Sent(String text, long time) {}
    private static final long OWN_ECHO_WINDOW_MS = 5_000L;
    private static final int OWN_ECHO_MAX = 10;
    /**
     * Holds the newest send first, and every read or write synchronizes on the deque itself.
     */
    private static final Deque<Sent> OWN_SENT = new ArrayDeque<>();

    /**
     * Pushes the text with its send time onto the head and drops the oldest entries beyond 10;
     * null or empty text is ignored.
     */
    public static void onSentOwnMessage(String content) {
        if (content == null || content.isEmpty()) return;
        long now = System.currentTimeMillis();
        synchronized (OWN_SENT) {
            OWN_SENT.addFirst(new Sent(content, now));
            while (OWN_SENT.size() > OWN_ECHO_MAX) OWN_SENT.removeLast();
        }
    }

    /**
     * Prunes entries older than 5000 ms, then matches if any remaining text of at least 3
     * characters occurs in the message. For example, a send of "hi" never matches, while a send of
     * "hello Steve" matches an incoming line containing it 4000 ms later but not 6000 ms later.
     */
    private static boolean matchesOwnSend(String clean) {
        long now = System.currentTimeMillis();
        synchronized (OWN_SENT) {
            OWN_SENT.removeIf(e -> now - e.time() > OWN_ECHO_WINDOW_MS);
            for (Sent s : OWN_SENT) {
                if (s.text().length() >= 3 && clean.contains(s.text())) return true;
            }
            return false;
        }
    }

    public static void playIrc() {
        if (enabled() && setting("irc").asBoolean()) {
            Log.info("[MentionPing] IRC ping");
            play();
        }
    }

    public static void playSocial() {
        if (enabled() && setting("social").asBoolean()) {
            Log.info("[MentionPing] social ping");
            play();
        }
    }

    /**
     * Logs a warning and returns without sound when the client, its sound manager or the chosen
     * sound is missing.
     */
    private static void play() {
        class_310 mc = class_310.method_1551();
        if (mc == null || mc.method_1483() == null) {
            Log.warn("[MentionPing] sound blocked: mc/sound manager not ready");
            return;
        }
        class_3414 sound = selectedSound();
        if (sound == null) {
            Log.warn("[MentionPing] sound blocked: no sound selected");
            return;
        }
        Log.info("[MentionPing] playing \"" + sound.comp_3319() + "\"");
        mc.method_1483().method_4873(class_1109.method_4757(sound, 1.0f, 1.0f));
    }

    private static class_3414 selectedSound() {
        Setting s = setting("sound");
        // A missing setting falls back to index 0, and a stored value is truncated to an int.
        int i = s == null ? 0 : (int) s.value;
        return switch (i) {
            case 1 -> class_3417.field_14627;
            case 2 -> class_3417.field_26980;
            case 3 -> class_3417.field_19167;
            case 4 -> class_3417.field_14709;
            // This case and the default hold a wrapper, so the sound is taken out with comp_349.
            case 5 -> class_3417.field_15015.comp_349();
            default -> class_3417.field_14622.comp_349();
        };
    }

    private static boolean enabled() {
        MentionPing mp = mod();
        return mp != null && mp.isEnabled();
    }

    private static Setting setting(String key) {
        MentionPing mp = mod();
        return mp == null ? null : mp.getSetting(key);
    }

    /**
     * Any Throwable during lookup yields null, which makes enabled() false and setting() null.
     */
    private static MentionPing mod() {
        try {
            CalridorClient cl = CalridorClient.getInstance();
            if (cl == null || cl.isDestructed() || cl.getModuleManager() == null) return null;
            var m = cl.getModuleManager().getModule("MentionPing");
            return m instanceof MentionPing mp ? mp : null;
        } catch (Throwable ignored) {
            return null;
        }
    }
}
