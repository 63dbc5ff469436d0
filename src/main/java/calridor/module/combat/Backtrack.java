package calridor.module.combat;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;

import net.minecraft.class_10182;
import net.minecraft.class_10264;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2596;
import net.minecraft.class_2684;
import net.minecraft.class_2777;
import net.minecraft.class_634;

import calridor.module.Category;
import calridor.module.Setting;
import calridor.render.RenderContext3D;
import calridor.util.IncomingLagLine;
import calridor.util.Replay;

public class Backtrack extends calridor.module.Module {
    private static Backtrack instance;

    private static final int MODE_MANUAL = 0;
    private static final int MODE_LAG = 1;

    // Lag window growth per strike within one fight.
    private static final int STRIKE_STEP_MS = 50;

    private volatile boolean flushRequested;
    private volatile int mode = MODE_MANUAL;
    private volatile Set<Integer> armed = Set.of();
    private volatile Object heldFor;

    // strikes in the current fight; reset when the lag window closes
    private int strikes;

    // Fallback delay for entities without a rolled one; re-rolled every tick in Manual mode.
    private int defaultDelayMs;

    // Cached from the settings on tick so rendering does not read the config.
    private boolean onlyPlayers = true;
    private double rangeSq = 36.0;
    private int chancePct = 100;

    private final Map<Integer, Boolean> decided = new HashMap<>();
    private final Map<Integer, Long> delays = new HashMap<>();
    private final Map<Integer, class_243> realPositions = new ConcurrentHashMap<>();
    // Concurrent: filled by interceptPacket, drained on tick.
    private final ConcurrentLinkedDeque<Queued> queue = new ConcurrentLinkedDeque<>();
    private final IncomingLagLine lagLine = new IncomingLagLine();
    private final Random rng = new Random();

    public Backtrack() {
        super("Backtrack", "Delays entity movement packets for hit-through-old-positions", Category.COMBAT);
        setWorksInGui(true);
        instance = this;
    }

    public static Backtrack getInstance() {
        return instance;
    }

    @Override
    protected void initSettings() {
        this.addSetting(new Setting("mode", "Mode", 0.0,
                "Manual", "Lag")
                .tip("Manual: hold each opponent's position packets back by a delay. Lag: freeze the whole inbound stream for a window, the way a laggy client looks"));
        this.addSetting(new Setting("delaymin", "Delay Min", 100.0, 0.0, 3000.0, 10.0, Setting.Type.SLIDER)
                .tip("Shortest Manual window in ms").visible(() -> getSetting("mode").asInt() == MODE_MANUAL));
        this.addSetting(new Setting("delaymax", "Delay Max", 250.0, 0.0, 3000.0, 10.0, Setting.Type.SLIDER)
                .tip("Longest Manual window in ms, re-rolled per opponent and again on every hit you land")
                .visible(() -> getSetting("mode").asInt() == MODE_MANUAL));
        this.addSetting(new Setting("lagmin", "Lag Min", 200.0, 0.0, 1000.0, 50.0, Setting.Type.SLIDER)
                .tip("Lag window in ms on the first strike of a fight").visible(() -> getSetting("mode").asInt() == MODE_LAG));
        this.addSetting(new Setting("lagmax", "Lag Max", 300.0, 0.0, 1000.0, 50.0, Setting.Type.SLIDER)
                .tip("Lag window ceiling in ms. Each strike inside one fight adds 50ms, up to this")
                .visible(() -> getSetting("mode").asInt() == MODE_LAG));
        this.addSetting(new Setting("range", "Range", 6.0, 0.0, 16.0, 1.0, Setting.Type.SLIDER)
                .tip("Max distance to track an opponent. Measured against where the client is drawing them, which is the delayed position - gating on the real one switched the module off exactly when somebody ran away"));
        this.addSetting(new Setting("chance", "Chance", 100.0, 0.0, 100.0, 5.0, Setting.Type.SLIDER)
                .tip("Chance an opponent is tracked at all, rolled once when they come into range. 100 tracks everyone"));
        this.addSetting(new Setting("onlyplayers", "Only Players", 1.0, 0.0, 1.0, 1.0, Setting.Type.BOOLEAN)
                .tip("Only delay players. Off also delays mobs and items, which is a much larger stream to hold"));
        this.addSetting(new Setting("showbox", "Show Box", 1.0, 0.0, 1.0, 1.0, Setting.Type.BOOLEAN)
                .tip("Draw the real position next to the one the client is being shown"));
        this.addSetting(new Setting("espcolor", "ESP Colour", 1.8448392E08, 0.0, -1.0, 1.0, Setting.Type.COLOR)
                .tip("Fill of the real-position box. The outline is the same colour at full alpha")
                .visible(() -> getSetting("showbox").asBoolean()));
        this.addSetting(new Setting("linecolor", "Line Colour", -176.0, 0.0, -1.0, 1.0, Setting.Type.COLOR)
                .tip("Line from where they are drawn to where they really are")
                .visible(() -> getSetting("showbox").asBoolean()));
    }

    @Override
    public void onEnable() {
        publish();
        // Remember which connection the held packets belong to.
        heldFor = mc.method_1562();
        clear();
    }

    @Override
    public void onDisable() {
        clear();
    }

    @Override
    public void onTick() {
        if (mc.field_1687 == null || mc.field_1724 == null) {
            // Out of the world: nothing held from before may survive.
            if (!queue.isEmpty() || lagLine.held() > 0 || lagLine.isHolding()) {
                clear();
            }
            return;
        }

        if (flushRequested) {
            flushRequested = false;
            clear();
            return;
        }

        publish();

        if (heldFor != mc.method_1562()) {
            heldFor = mc.method_1562();
            clear();
            return;
        }

        if (mode == MODE_LAG) {
            tickLag();
        } else {
            tickManual();
        }
        setArraylistDebug(debug());
    }

    // ===== Manual =====

    private void tickManual() {
        optIn();
        prune();
        drain();
    }

    /** Rolls the chance for each candidate once, on entry. A miss stays decided until the
     *  opponent leaves range, so it is not rolled again every tick. */
    private void optIn() {
        Set<Integer> seen = new HashSet<>();
        Set<Integer> next = new HashSet<>();
        for (class_1297 e : mc.field_1687.method_18112()) {
            if (e == mc.field_1724 || !eligible(e)) continue;
            int id = e.method_5628();
            seen.add(id);

            Boolean roll = decided.get(id);
            if (roll == null) {
                roll = rollChance();
                decided.put(id, roll);
                if (roll) delays.put(id, (long) rollDelay());
            }
            if (!roll) continue;

            realPositions.put(id, e.method_73189());
            next.add(id);
        }

        // Left the radius: forgotten, so the opponent comes back to a fresh roll.
        decided.keySet().retainAll(seen);
        delays.keySet().retainAll(next);
        armed = Set.copyOf(next);
    }

    /** Drops real positions of entities the world no longer has. */
    private void prune() {
        for (Integer id : realPositions.keySet()) {
            if (mc.field_1687.method_8469(id) == null) realPositions.remove(id);
        }
    }

    private void drain() {
        class_634 handler = mc.method_1562();
        if (handler == null) {
            queue.clear();
            return;
        }

        long now = System.currentTimeMillis();
        for (Queued q; (q = queue.peek()) != null; ) {
            if (now - q.queuedAtMs < delayFor(q.entityId)) break;
            queue.poll();
            Replay.apply(handler, q.packet);
        }
    }

    private long delayFor(int entityId) {
        Long d = delays.get(entityId);
        return d != null ? d : defaultDelayMs;
    }

    /**
     * Queues movement packets of armed entities and records where they really are.
     * Returns true when the packet was taken and must not be handled now.
     */
    public boolean interceptPacket(class_2596<?> packet) {
        if (mode != MODE_MANUAL || mc.field_1687 == null) return false;
        Set<Integer> armedIds = armed;
        if (armedIds.isEmpty()) return false;

        int id;
        class_243 real;
        if (packet instanceof class_2684 move) {
            class_1297 e = move.method_11645(mc.field_1687);
            if (e == null || !armedIds.contains(e.method_5628())) return false;
            id = e.method_5628();
            real = move.method_22826()
                    ? e.method_43389().method_43489(move.method_36150(), move.method_36151(), move.method_36152())
                    : realPositions.getOrDefault(id, e.method_73189());
        } else if (packet instanceof class_2777 teleport) {
            id = teleport.comp_3237();
            if (!armedIds.contains(id)) return false;
            class_1297 e = mc.field_1687.method_8469(id);
            if (e == null) return false;
            real = class_10182.method_63639(class_10182.method_63638(e), teleport.comp_3238(), teleport.comp_3239())
                    .comp_3148();
        } else if (packet instanceof class_10264 sync) {
            id = sync.comp_3223();
            if (!armedIds.contains(id)) return false;
            if (mc.field_1687.method_8469(id) == null) return false;
            real = sync.comp_3224().comp_3148();
        } else {
            return false;
        }

        realPositions.put(id, real);
        queue.addLast(new Queued(System.currentTimeMillis(), id, packet));
        return true;
    }

    // ===== Lag =====

    private void tickLag() {
        long now = System.currentTimeMillis();

        if (lagLine.isHolding() && now >= lagLine.holdUntilMs()) {
            // Window expired: close it and start the next fight from scratch.
            lagLine.close();
            realPositions.clear();
            strikes = 0;
        }

        class_634 handler = mc.method_1562();
        if (handler == null) {
            lagLine.reset();
        } else {
            lagLine.advance(now, packet -> Replay.apply(handler, packet));
        }

        prune();
    }

    /** Returns true when the open lag window takes the inbound packet; also records real
     *  positions so the box has somewhere to be drawn. */
    public boolean offerIncoming(class_2596<?> packet) {
        if (mode != MODE_LAG || !lagLine.isHolding()) return false;
        if (IncomingLagLine.isExempt(packet)) return false;
        noteRealPosition(packet);
        return lagLine.offer(System.currentTimeMillis(), packet);
    }

    /** Only called while the lag window is open. */
    private void noteRealPosition(class_2596<?> packet) {
        if (mc.field_1687 == null) return;
        if (packet instanceof class_2684 move) {
            class_1297 e = move.method_11645(mc.field_1687);
            if (e != null && move.method_22826()) {
                realPositions.put(e.method_5628(), e.method_43389().method_43489(move.method_36150(), move.method_36151(), move.method_36152()));
            }
        } else if (packet instanceof class_2777 teleport) {
            class_1297 e = mc.field_1687.method_8469(teleport.comp_3237());
            if (e != null) {
                realPositions.put(teleport.comp_3237(),
                        class_10182.method_63639(class_10182.method_63638(e), teleport.comp_3238(), teleport.comp_3239()).comp_3148());
            }
        } else if (packet instanceof class_10264 sync) {
            realPositions.put(sync.comp_3223(), sync.comp_3224().comp_3148());
        }
    }

    private void strike() {
        long now = System.currentTimeMillis();
        strikes++;

        int lo = getSetting("lagmin").asInt();
        int hi = getSetting("lagmax").asInt();
        if (hi < lo) hi = lo;
        long window = Math.min(hi, lo + (strikes - 1) * STRIKE_STEP_MS);

        lagLine.open(now, window, now + window);
    }

    // ===== Shared =====

    @Override
    public void onAttack(class_1309 target) {
        if (!isEnabled() || mc.field_1724 == null) return;

        if (mode == MODE_LAG) {
            strike();
            return;
        }

        int id = target.method_5628();
        if (decided.containsKey(id)) {
            // Fresh delay on every hit landed.
            delays.put(id, (long) rollDelay());
        }
    }

    public void onHurt() {
        if (isEnabled() && mode == MODE_LAG) {
            strike();
        }
    }

    /** Releases and resets everything on the next tick. */
    public void requestFlush() {
        flushRequested = true;
    }

    @Override
    public void onRender3D(RenderContext3D ctx) {
        if (!isEnabled() || !getSetting("showbox").asBoolean() || mc.field_1687 == null || realPositions.isEmpty()) return;

        int fill = getSetting("espcolor").asColor();
        int outline = fill | 0xFF000000;
        int line = getSetting("linecolor").asColor() | 0xFF000000;

        for (Map.Entry<Integer, class_243> entry : realPositions.entrySet()) {
            class_1297 e = mc.field_1687.method_8469(entry.getKey());
            if (e == null || !eligible(e)) continue;

            class_238 drawn = e.method_5829();
            class_238 real = boxAt(e, entry.getValue());
            ctx.box(real, fill, outline);
            ctx.line(drawn.method_1005(), real.method_1005(), line);
        }
    }

    // ===== Filtering =====

    /** Alive, not removed, of the right kind and within horizontal range of the player. */
    private boolean eligible(class_1297 e) {
        if (e == null || e == mc.field_1724 || !e.method_5805() || e.method_31481()) return false;
        if (onlyPlayers && !(e instanceof class_1657)) return false;
        if (rangeSq <= 0) return false;
        double dx = mc.field_1724.method_23317() - e.method_23317();
        double dz = mc.field_1724.method_23321() - e.method_23321();
        return dx * dx + dz * dz <= rangeSq;
    }

    /** The entity's hitbox placed at the given position. */
    private class_238 boxAt(class_1297 e, class_243 pos) {
        double halfWidth = e.method_17681() / 2.0;
        return new class_238(pos.field_1352 - halfWidth, pos.field_1351, pos.field_1350 - halfWidth,
                pos.field_1352 + halfWidth, pos.field_1351 + e.method_17682(), pos.field_1350 + halfWidth);
    }

    private boolean rollChance() {
        return chancePct >= 100 || rng.nextInt(100) < chancePct;
    }

    private int rollDelay() {
        int min = getSetting("delaymin").asInt();
        int max = getSetting("delaymax").asInt();
        return randomRangeSafe(Math.min(min, max), Math.max(min, max));
    }

    private void publish() {
        int m = getSetting("mode").asInt();
        if (m != mode) {
            mode = m;
            clear();
        }
        onlyPlayers = getSetting("onlyplayers").asBoolean();
        double range = getSetting("range").value;
        rangeSq = range * range;
        chancePct = getSetting("chance").asInt();
        if (mode == MODE_MANUAL) defaultDelayMs = rollDelay();
    }

    /** Releases anything held, in order, while connected; then resets all state. */
    private void clear() {
        class_634 handler = mc.method_1562();
        if (handler != null && mc.field_1687 != null) {
            for (Queued q : queue) Replay.apply(handler, q.packet);
            lagLine.flushAll(packet -> Replay.apply(handler, packet));
        }
        queue.clear();
        lagLine.reset();
        decided.clear();
        delays.clear();
        realPositions.clear();
        armed = Set.of();
        strikes = 0;
        setArraylistDebug(null);
    }

    /** Held time in ticks: what is left of the lag window, or the age of the oldest queued packet. */
    public int getWindowTicks() {
        if (!isEnabled()) return 0;
        if (mode == MODE_LAG) {
            if (!lagLine.isHolding()) return 0;
            return (int) Math.max(0, lagLine.holdUntilMs() - System.currentTimeMillis()) / 50;
        }
        Queued head = queue.peek();
        if (head == null) return 0;
        return (int) ((System.currentTimeMillis() - head.queuedAtMs) / 50);
    }

    private String debug() {
        if (mode == MODE_LAG) {
            if (lagLine.isHolding()) return "lag " + (lagLine.held() > 0 ? lagLine.held() + "p" : "-");
            return lagLine.held() > 0 ? "drain " + lagLine.held() + "p" : "ready";
        }
        if (armed.isEmpty()) return "ready";
        return queue.size() + "p/" + armed.size() + "e";
    }

    private record Queued(long queuedAtMs, int entityId, class_2596<?> packet) {
    }
}
