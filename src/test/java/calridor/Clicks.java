package calridor;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.class_11909;
import net.minecraft.class_437;

/**
 * Clicks a screen's button as a player would: finds the hit box whose tooltip matches among those
 * the screen drew last, picks the first point of it (top row, leftmost) no later box covers, and sends the click through the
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
                for (int y = 0; y <= screen.field_22790; y++)
                    for (int x = 0; x <= screen.field_22789; x++) {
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

    private static boolean covered(List<?> hits, int i, int x, int y) throws ReflectiveOperationException {
        for (int j = i + 1; j < hits.size(); j++) if (contains(hits.get(j), x, y)) return true;
        return false;
    }

    private static boolean contains(Object hit, int x, int y) throws ReflectiveOperationException {
        Object target = hit;
        for (Method m : hit.getClass().getDeclaredMethods()) if (m.getName().equals("box")) target = call(hit, "box");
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
