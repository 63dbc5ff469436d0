/*
 * Keeps a handler list per event type; load fills the lists, and connect, hear and speak call the
 * handlers in the order they were registered.
 */
package standin;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import de.maxhenkel.voicechat.api.VoicechatApi;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.events.ClientReceiveSoundEvent;
import de.maxhenkel.voicechat.api.events.ClientSoundEvent;
import de.maxhenkel.voicechat.api.events.ClientVoicechatConnectionEvent;
import de.maxhenkel.voicechat.api.events.Event;
import de.maxhenkel.voicechat.api.events.EventRegistration;

/**
 * Stand-in of Simple Voice Chat's side (not Minecraft): loads one client plugin the way the voice
 * chat mod does (its "voicechat" entrypoint) and hands it events as the mod would, so the start
 * example and tests can feed decoded frames.
 */
public final class VoiceChat {
    private static final Map<Class<?>, List<Consumer<Object>>> HANDLERS = new ConcurrentHashMap<>();

    private VoiceChat() {}

    /** Loads {@code plugin}, replacing any loaded before: initialize, then registerEvents. */
    public static void load(VoicechatPlugin plugin) {
        // Clearing here keeps only one plugin's handlers at a time, whereas Simple Voice Chat
        // keeps the handlers of every loaded plugin.
        HANDLERS.clear();
        plugin.initialize(new VoicechatApi() {});
        plugin.registerEvents(new EventRegistration() {
            @Override
            public <T extends Event> void registerEvent(Class<T> type, Consumer<T> onEvent) {
                HANDLERS.computeIfAbsent(type, k -> new CopyOnWriteArrayList<>()).add(e -> onEvent.accept(type.cast(e)));
            }
        });
        Record.log("voice", "plugin " + plugin.getPluginId() + " loaded");
    }

    public static void connect(boolean connected) {
        Record.log("voice", connected ? "connected" : "disconnected");
        fire(ClientVoicechatConnectionEvent.class, (ClientVoicechatConnectionEvent) () -> connected);
    }

    /** One decoded 48 kHz mono frame from another player, heard by proximity. */
    public static void hear(UUID sender, short[] pcm) {
        fire(ClientReceiveSoundEvent.EntitySound.class, new ClientReceiveSoundEvent.EntitySound() {
            @Override public UUID getId() { return sender; }
            @Override public short[] getRawAudio() { return pcm; }
        });
    }

    /** One frame of the player's own microphone. */
    public static void speak(short[] pcm) {
        fire(ClientSoundEvent.class, (ClientSoundEvent) () -> pcm);
    }

    private static void fire(Class<?> type, Object event) {
        for (Consumer<Object> handler : HANDLERS.getOrDefault(type, List.of())) handler.accept(event);
    }
}
