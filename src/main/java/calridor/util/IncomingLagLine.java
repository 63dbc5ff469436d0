package calridor.util;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.class_2596;
import net.minecraft.class_2661;
import net.minecraft.class_2670;
import net.minecraft.class_2708;
import net.minecraft.class_6373;

/**
 * Holds the inbound packet stream while a lag window is open. {@link #offer} runs on the network
 * thread, the rest on the client thread; every state change is made under this object's lock, so
 * a packet is either taken before {@link #close()} or passes through after it, never lost.
 */
public final class IncomingLagLine {
    private final ArrayDeque<class_2596<?>> held = new ArrayDeque<>();
    private boolean holding;
    private long startedMs;
    private long untilMs;

    /**
     * Opens the window, or extends an open one. The window is measured from when holding started,
     * so a strike inside an open window holds until {@code min(untilMs, start + windowMs)}, and
     * never shortens it.
     */
    public synchronized void open(long nowMs, long windowMs, long untilMs) {
        if (!holding) {
            holding = true;
            startedMs = nowMs;
            this.untilMs = untilMs;
        } else {
            this.untilMs = Math.max(this.untilMs, Math.min(untilMs, startedMs + windowMs));
        }
    }

    public synchronized boolean isHolding() {
        return holding;
    }

    public synchronized long holdUntilMs() {
        return untilMs;
    }

    /** Takes the packet when the window is open and it is not exempt; false lets it through. */
    public synchronized boolean offer(long nowMs, class_2596<?> packet) {
        if (!holding || isExempt(packet)) return false;
        held.addLast(packet);
        return true;
    }

    /** Keep-alive, ping, disconnect and server teleports: connection control that is never held. */
    public static boolean isExempt(class_2596<?> packet) {
        return packet instanceof class_2670
                || packet instanceof class_6373
                || packet instanceof class_2661
                || packet instanceof class_2708;
    }

    /** Once the window is closed, releases everything held, oldest first. */
    public void advance(long nowMs, Consumer<class_2596<?>> release) {
        List<class_2596<?>> out;
        synchronized (this) {
            if (holding || held.isEmpty()) return;
            out = new ArrayList<>(held);
            held.clear();
        }
        out.forEach(release);
    }

    /** Window over: nothing new is taken; what is held drains on the next {@link #advance}. */
    public synchronized void close() {
        holding = false;
    }

    /** Closes the window and releases everything held, oldest first. */
    public void flushAll(Consumer<class_2596<?>> release) {
        synchronized (this) {
            holding = false;
        }
        advance(0L, release);
    }

    /** Drops the window and everything held, without releasing it. */
    public synchronized void reset() {
        held.clear();
        holding = false;
        startedMs = 0L;
        untilMs = 0L;
    }

    public synchronized int held() {
        return held.size();
    }
}
