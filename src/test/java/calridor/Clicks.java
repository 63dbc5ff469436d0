package calridor;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import net.minecraft.class_11909;
import net.minecraft.class_437;

/**
 * Clicks a screen's button as a player would: finds the hit box whose tooltip matches among those
 * the screen drew last, picks the first point of it (top row, leftmost, wherever the screen put it) no later box covers, and sends the click through the
 * screen's mouseClicked.
 */
public final class Clicks {
    private Clicks() {}

    public static double[] click(class_437 screen, Predicate<String> tip, int button) {
        try {
            Field f = screen.getClass().getDeclaredField("hits");
            f.setAccessible(true);
            List<?> hits = (List<?>) f.get(screen);
            for (int i = hits.size() - 1; i >= 0; i--) {
                Object h = hits.get(i);
                String t = (String) call(h, "tip");
                if (t == null || !tip.test(t)) continue;
                Object box = box(h);
                int x0 = (int) Math.floor(num(box, "x")), y0 = (int) Math.floor(num(box, "y"));
                int w = (int) Math.ceil(num(box, "w")), ht = (int) Math.ceil(num(box, "h")), m = Math.max(w, ht) / 2 + 1;
                for (int y = y0 - m; y <= y0 + ht + m; y++)
                    for (int x = x0 - m; x <= x0 + w + m; x++) {
                        if (!contains(h, x, y) || covered(hits, i, x, y)) continue;
                        screen.method_25402(new class_11909(x + 0.5, y + 0.5, button), false);
                        return new double[] {x + 0.5, y + 0.5};
                    }
            }
            throw new AssertionError("no such button on " + screen.getClass().getSimpleName() + " among "
                    + hits.stream().map(h -> { try { return call(h, "tip"); } catch (ReflectiveOperationException e) { return "?"; } }).toList());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs client ticks (which run the tasks posted to the client thread) until ok holds, at most 20 s. */
    public static void pump(String what, BooleanSupplier ok) {
        long end = System.currentTimeMillis() + 20_000;
        while (!ok.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            standin.Start.tick(1);
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** Runs ticks and frames for 1.5 s, so a screen's opening animation has finished. */
    public static void settle() {
        for (int i = 0; i < 30; i++) {
            standin.Start.tick(1);
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    private static boolean covered(List<?> hits, int i, int x, int y) throws ReflectiveOperationException {
        for (int j = i + 1; j < hits.size(); j++) if (contains(hits.get(j), x, y)) return true;
        return false;
    }

    private static Object box(Object hit) throws ReflectiveOperationException {
        for (Method m : hit.getClass().getDeclaredMethods()) if (m.getName().equals("box")) return call(hit, "box");
        return hit;
    }

    private static double num(Object o, String name) throws ReflectiveOperationException {
        return ((Number) call(o, name)).doubleValue();
    }

    private static boolean contains(Object hit, int x, int y) throws ReflectiveOperationException {
        Object target = box(hit);
        Method c = target.getClass().getDeclaredMethod("contains", double.class, double.class);
        c.setAccessible(true);
        return (boolean) c.invoke(target, x + 0.5, y + 0.5);
    }

    private static Object call(Object o, String name) throws ReflectiveOperationException {
        Method m = o.getClass().getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(o);
    }
}
