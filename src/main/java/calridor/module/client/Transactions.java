package calridor.module.client;

import java.util.ArrayDeque;

import net.minecraft.class_2596;
import net.minecraft.class_6373;

import calridor.module.Category;

/**
 * Shows how many transaction (ping) packets the server sent in the last second, next to the
 * module's name in the ArrayList.
 */
public class Transactions extends calridor.module.Module {

    /** Arrival times (ms) of the transactions seen in the last second; filled on the network thread. */
    private final ArrayDeque<Long> arrivals = new ArrayDeque<>();

    public Transactions() {
        super("Transactions", "Shows the server's transaction packets per second", Category.CLIENT);
        setWorksInGui(true);
    }

    @Override
    public boolean onPacketReceive(class_2596<?> packet) {
        if (packet instanceof class_6373) {
            synchronized (arrivals) { arrivals.addLast(System.currentTimeMillis()); }
        }
        return false;
    }

    @Override
    public void onTick() {
        long cutoff = System.currentTimeMillis() - 1000;
        int count;
        synchronized (arrivals) {
            while (!arrivals.isEmpty() && arrivals.peekFirst() < cutoff) arrivals.pollFirst();
            count = arrivals.size();
        }
        setArraylistDebug(count + "/s");
    }

    @Override
    public void onDisable() {
        synchronized (arrivals) { arrivals.clear(); }
        setArraylistDebug(null);
    }
}
