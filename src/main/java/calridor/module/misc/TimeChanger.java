/*
 * Supplies a client-side world time through static getters that read the one registered instance.
 * In Static mode, getCustomTime returns the Time slider wrapped into one day. In Timelapse mode,
 * onTick advances a private clock each tick by the Speed setting, seeding it from the Time slider
 * whenever a lap starts. lapRunning is cleared on disable, on leaving Timelapse, or while
 * field_1687 is null, so the next run reseeds the clock from the slider.
 */
package calridor.module.misc;

import calridor.module.Category;
import calridor.module.Setting;

public class TimeChanger extends calridor.module.Module {

    private static final double DAY = 24000.0;
    // time advanced per tick per unit of speed
    private static final double VANILLA_RATE = 1.0;

    /**
     * Holds the most recently constructed instance, which isActive and getCustomTime read.
     */
    private static TimeChanger instance;

    private double lapTime;
    private boolean lapRunning;

    public TimeChanger() {
        super("TimeChanger", "Changes the world time client-side", Category.MISC);
        instance = this;
        setWorksInGui(true);
    }

    public static boolean isActive() {
        return instance != null && instance.isEnabled();
    }

    /** The custom client time. Static returns the Time slider wrapped to a day; Timelapse returns its own running clock. */
    public static long getCustomTime() {
        if (instance == null) return 0L;
        return instance.timelapse() ? (long) instance.lapTime : wrapTick(instance.getSetting("time").asInt());
    }

    private boolean timelapse() {
        return getSetting("mode").asInt() == 1;
    }

    private static int wrapTick(int ticks) {
        // floorMod keeps the result in 0..23999 even for negative input, so 24000 becomes 0 and -1
        // becomes 23999.
        return Math.floorMod(ticks, (int) DAY);
    }

    @Override
    public void onTick() {
        if (!timelapse() || mc.field_1687 == null) {
            lapRunning = false;
            return;
        }
        if (!lapRunning) {
            lapTime = wrapTick(getSetting("time").asInt());
            lapRunning = true;
        }
        // For example, at speed 60 a clock at 1000 reaches 1060 on the next tick, and the modulo
        // wraps 23990 + 60 to 50.
        lapTime = (lapTime + Math.max(0, getSetting("speed").asFloat()) * VANILLA_RATE) % DAY;
    }

    @Override
    public void onDisable() {
        lapRunning = false;
    }

    @Override
    protected void initSettings() {
        addSetting(new Setting("mode", "Mode", 0, "Static", "Timelapse").tip("Static holds the Time slider; Timelapse cycles the day on its own"));
        addSetting(new Setting("time", "Time", 1000, 0, 24000, 500, Setting.Type.SLIDER).visible(() -> getSetting("mode").asInt() == 0)
                .tip("World time in ticks (0=dawn, 6000=noon, 12000=dusk, 18000=night)"));
        addSetting(new Setting("speed", "Speed", 60, 1, 500, 1, Setting.Type.SLIDER).visible(() -> getSetting("mode").asInt() == 1)
                .tip("Vanilla day-cycle rate: 1 = normal (20 min per day), 20 = 1 min, 60 = 24s"));
    }
}
