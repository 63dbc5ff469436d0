package calridor.voice;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import de.maxhenkel.voicechat.api.VoicechatApi;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.events.ClientReceiveSoundEvent;
import de.maxhenkel.voicechat.api.events.ClientSoundEvent;
import de.maxhenkel.voicechat.api.events.ClientVoicechatConnectionEvent;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import net.minecraft.class_310;
import net.minecraft.class_640;

/**
 * The Simple Voice Chat client plugin (its "voicechat" entrypoint). Feeds {@link VoiceClipRecorder}:
 * loaded and connected state, every decoded frame heard, the player's own mic, speaker names from
 * the tab list and the player's own id. Frames arrive on the voice chat's audio thread; names are
 * looked up on the client thread.
 */
public final class SvClipPlugin implements VoicechatPlugin {

    /** An unnamed speaker is looked up again at most once a second. */
    private static final long NAME_RETRY_NANOS = 1_000_000_000L;

    private final VoiceClipRecorder recorder = VoiceClipRecorder.get();
    private final Set<UUID> named = ConcurrentHashMap.newKeySet();
    private final Map<UUID, Long> asked = new ConcurrentHashMap<>();

    @Override
    public String getPluginId() {
        return "calridor_svclip";
    }

    @Override
    public void initialize(VoicechatApi api) {
        recorder.setPluginLoaded(true);
    }

    @Override
    public void registerEvents(EventRegistration registration) {
        registration.registerEvent(ClientVoicechatConnectionEvent.class, e -> {
            recorder.setConnected(e.isConnected());
            if (e.isConnected()) onClient(this::self);
        });
        registration.registerEvent(ClientReceiveSoundEvent.EntitySound.class, this::heard);
        registration.registerEvent(ClientReceiveSoundEvent.StaticSound.class, this::heard);
        registration.registerEvent(ClientSoundEvent.class, e -> recorder.onSelfFrame(e.getRawAudio()));
    }

    private void heard(ClientReceiveSoundEvent e) {
        UUID id = e.getId();
        recorder.onFrame(id, e.getRawAudio());
        if (id == null || !recorder.isActive() || named.contains(id)) return;
        long now = System.nanoTime();
        Long last = asked.get(id);
        if (last != null && now - last < NAME_RETRY_NANOS) return;
        asked.put(id, now);
        onClient(() -> name(id));
    }

    /** Client thread: the speaker's name from the tab list, once it is there. */
    private void name(UUID id) {
        self();
        class_310 mc = class_310.method_1551();
        if (mc == null || mc.method_1562() == null) return;
        class_640 entry = mc.method_1562().method_2871(id);
        if (entry == null || entry.method_2966() == null) return;
        Map<UUID, String> names = recorder.names();
        names.put(id, entry.method_2966().name());
        recorder.setNames(names);
        named.add(id);
        asked.remove(id);
    }

    /** Client thread: the player's own id and name, for the self track. */
    private void self() {
        class_310 mc = class_310.method_1551();
        if (mc == null || mc.field_1724 == null) return;
        UUID id = mc.field_1724.method_5667();
        recorder.setSelfId(id);
        Map<UUID, String> names = recorder.names();
        names.put(id, mc.field_1724.method_5477().getString());
        recorder.setNames(names);
    }

    private static void onClient(Runnable task) {
        class_310 mc = class_310.method_1551();
        if (mc == null) task.run();
        else mc.execute(task);
    }
}
