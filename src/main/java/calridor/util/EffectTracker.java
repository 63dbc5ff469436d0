/*
 * Turns each UUID's per-tick effect lists into STARTED, WARNING and ENDED events for the sink.
 * Callers run beginTick, then scan once per entity, then endTick. seen keeps the last scanned
 * state for each id, and present collects the ids scanned since beginTick. At endTick, ids that
 * were not scanned are dropped with no ENDED event.
 */
package calridor.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

public final class EffectTracker {

    public static final int WARNING_TICKS = 200;

    public enum Kind {
        STARTED,
        WARNING,
        ENDED
    }

    public record Effect(String key, int amplifier, int ticks, boolean instant) {}
    public record Change(UUID who, String effect, int amplifier, int ticks, Kind kind) {}

    private static final class Tracked {
        int amplifier;
        int ticksLeft;
        boolean warned;

        Tracked(int amplifier, int ticksLeft) {
            this.amplifier = amplifier;
            this.ticksLeft = ticksLeft;
        }
    }

    private final Map<UUID, Map<String, Tracked>> seen = new HashMap<>();
    private final Set<UUID> present = new HashSet<>();
    private final Consumer<Change> sink;

    public EffectTracker(Consumer<Change> sink) {
        this.sink = sink;
    }

    public void beginTick() {
        present.clear();
    }

    public void endTick() {
        seen.keySet().retainAll(present);
    }

    public void scan(UUID id, List<Effect> effects) {
        present.add(id);
        Map<String, Tracked> previous = seen.get(id);
        Map<String, Tracked> current = new HashMap<>();

        for (Effect effect : effects) {
            if (effect.instant()) continue;

            Tracked prior = previous == null ? null
                    : previous.get(effect.key());
            // && binds tighter than ||, so this is true when a prior entry exists and the duration
            // grew or the amplifier rose. For example, 100 ticks left rising to 300 counts as a
            // fresh start with warned reset.
            boolean replaced = prior != null
                    && effect.ticks() > prior.ticksLeft
                    || prior != null
                    && effect.amplifier() > prior.amplifier;

            if (prior == null || replaced) {
                current.put(effect.key(),
                        new Tracked(effect.amplifier(), effect.ticks()));
                emit(id, effect.key(), effect.amplifier(), effect.ticks(),
                        Kind.STARTED);
                continue;
            }

            // A lower amplifier without a longer duration keeps the stored amplifier and warned
            // flag; only ticksLeft changes.
            prior.ticksLeft = effect.ticks();
            current.put(effect.key(), prior);
            // WARNING fires once per tracked instance, the first time 1 to 200 ticks remain. An
            // effect that is started again can warn again.
            if (!prior.warned && effect.ticks() > 0
                    && effect.ticks() <= WARNING_TICKS) {
                prior.warned = true;
                emit(id, effect.key(), effect.amplifier(), effect.ticks(),
                        Kind.WARNING);
            }
        }

        seen.put(id, current);
        // The first scan of an id reports no ENDED events, since there is nothing earlier to
        // compare with.
        if (previous == null) return;

        List<String> gone = new ArrayList<>();
        // Keys that were present last time and are absent now end with ticks 0 and their last
        // stored amplifier. An empty list ends every effect, and instant effects never enter
        // current.
        for (Map.Entry<String, Tracked> entry : previous.entrySet())
            if (!current.containsKey(entry.getKey())) gone.add(entry.getKey());

        for (String key : gone) {
            Tracked ended = previous.get(key);
            emit(id, key, ended.amplifier, 0, Kind.ENDED);
        }
    }


    public void clear() {
        seen.clear();
        present.clear();
    }

    public int tracked() {
        return seen.size();
    }

    private void emit(UUID who, String effect, int amplifier, int ticks,
                      Kind kind) {
        sink.accept(new Change(who, effect, amplifier, ticks, kind));
    }
}
