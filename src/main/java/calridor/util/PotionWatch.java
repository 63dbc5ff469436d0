package calridor.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.class_1291;
import net.minecraft.class_1293;
import net.minecraft.class_1657;
import net.minecraft.class_6880;

public final class PotionWatch {
    public static final int WARNING_TICKS = 200;

    public enum Kind {
        STARTED, WARNING, ENDED
    }

    public record Event(String who, boolean self, String effect, int amplifier, Kind kind, int secondsLeft) {
    }

    private static final PotionWatch INSTANCE = new PotionWatch();

    public static PotionWatch get() {
        return INSTANCE;
    }

    private final Map<UUID, String> names = new HashMap<>();
    private UUID selfId;
    private final EffectTracker tracker = new EffectTracker(this::onChange);
    private Consumer<Event> sink;

    private PotionWatch() {
    }

    public void setSink(Consumer<Event> sink) {
        this.sink = sink;
    }

    public void tick(class_1657 self, Iterable<? extends class_1657> nearby, double radius) {
        if (self == null) {
            clear();
            return;
        }
        names.clear();
        selfId = self.method_5667();

        tracker.beginTick();
        scan(self);
        for (class_1657 other : nearby) {
            if (other == self || !other.method_5805() || self.method_5739(other) > radius) {
                continue;
            }
            scan(other);
        }
        tracker.endTick();
    }

    public void clear() {
        tracker.clear();
        names.clear();
        selfId = null;
    }

    public int tracked() {
        return tracker.tracked();
    }

    private void scan(class_1657 player) {
        UUID id = player.method_5667();
        names.put(id, player.method_7334().name());

        List<EffectTracker.Effect> effects = new ArrayList<>();
        for (class_1293 instance : player.method_6026()) {
            class_6880<class_1291> holder = instance.method_5579();
            class_1291 effect = holder.comp_349();
            effects.add(new EffectTracker.Effect(
                    effect.method_5560().getString(),
                    instance.method_5578(),
                    instance.method_5584(),
                    effect.method_5561()));
        }
        tracker.scan(id, effects);
    }

    private void onChange(EffectTracker.Change change) {
        if (sink == null) {
            return;
        }
        sink.accept(new Event(
                names.getOrDefault(change.who(), "?"),
                change.who().equals(selfId),
                change.effect(),
                change.amplifier(),
                Kind.valueOf(change.kind().name()),
                change.ticks() / 20));
    }
}
