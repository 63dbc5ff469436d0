package calridor.util;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_2596;
import net.minecraft.class_2824;
import net.minecraft.class_2828;
import net.minecraft.class_2846;
import net.minecraft.class_2885;
import net.minecraft.class_2886;

public final class MovementBlocker {

    public static final int OFF = 0;
    public static final int PACKETS = 1;
    public static final int INPUT = 2;
    public static final int ALL = 3;

    private static final Map<String, Integer> MODULES = new HashMap<>();

    private MovementBlocker() {
    }

    public static void register(String module, int mode) {
        if (mode == OFF) {
            MODULES.remove(module);
        } else {
            MODULES.put(module, mode);
        }
    }

    public static void unregister(String module) {
        MODULES.remove(module);
    }

    public static int activeMode() {
        int mode = OFF;
        for (int m : MODULES.values()) {
            mode |= m;
        }

        return mode;
    }

    public static boolean blockingPackets() {

        int m = activeMode();
        return m == PACKETS || m == ALL;
    }

    public static boolean blockingInput() {
        int m = activeMode();
        return m == INPUT || m == ALL;
    }

    public static boolean blockingCombat() {
        return MODULES.containsValue(ALL);
    }

    public static boolean onPacketSend(class_2596<?> packet) {
        if (blockingCombat()) {
            return packet instanceof class_2828
                    || packet instanceof class_2824
                    || packet instanceof class_2886
                    || packet instanceof class_2885
                    || packet instanceof class_2846;
        }

        return blockingPackets() && packet instanceof class_2828;
    }
}
