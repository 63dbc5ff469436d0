package calridor.util;

import net.minecraft.class_2547;
import net.minecraft.class_2596;

public final class Replay {
    private Replay() {
    }

    @SuppressWarnings("unchecked")
    public static void apply(class_2547 listener, class_2596<?> packet) {
        try {
            ((class_2596<class_2547>) packet).method_65081(listener);

        } catch (Throwable t) {
            Log.warn("[Replay] a held packet failed to apply", t);
        }
    }
}
