package calridor.module.movement;

import java.util.concurrent.ConcurrentLinkedDeque;

import net.minecraft.class_2596;

import calridor.module.Category;
import calridor.module.Setting;

/**
 * Holds outgoing packets and re-sends them, in order and through the same send path, once they
 * are older than the delay; everything held is released when turned off.
 */
public class FakeLag extends calridor.module.Module {

    private final ConcurrentLinkedDeque<Held> held = new ConcurrentLinkedDeque<>();
    private volatile boolean replaying;

    public FakeLag() {
        super("FakeLag", "Delays your outgoing packets", Category.MOVEMENT);
        setWorksInGui(true);
    }

    @Override
    protected void initSettings() {
        addSetting(new Setting("delay", "Delay", 200.0, 0.0, 1000.0, 10.0, Setting.Type.SLIDER)
                .tip("How long packets are held, in ms"));
    }

    /** Called for every outgoing packet; true = held here. */
    public boolean onPacketOut(class_2596<?> packet) {
        if (!isEnabled() || replaying || mc.field_1724 == null) return false;
        held.addLast(new Held(System.currentTimeMillis(), packet));
        return true;
    }

    public boolean isReplaying() { return replaying; }

    @Override
    public void onTick() { release(false); }

    @Override
    public void onDisable() { release(true); }

    private void release(boolean all) {
        if (mc.method_1562() == null) {
            held.clear();
            return;
        }
        long now = System.currentTimeMillis();
        long delay = (long) getSetting("delay").value;
        replaying = true;
        try {
            for (Held h; (h = held.peekFirst()) != null && (all || now - h.at >= delay); ) {
                held.pollFirst();
                mc.method_1562().method_52787(h.packet);
            }
        } finally {
            replaying = false;
        }
    }

    private record Held(long at, class_2596<?> packet) {}
}
