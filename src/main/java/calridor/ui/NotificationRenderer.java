package calridor.ui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3532;

import calridor.CalridorClient;
import calridor.module.misc.GhostMode;
import calridor.module.visual.Notifications;

/**
 * Draws the queued notifications each frame in one of ten layouts picked through the Notifications
 * module's "style" setting.
 */
public class NotificationRenderer {

    public enum Style {
        CLASSIC, COMPACT, SLIDE, FADE, MINIMAL,
        OUTLINE, TOAST, CHAT, BANNER, TICKER
    }

    public enum Type {
        INFO, COMBAT, BACKTRACK, REACH,
        SUCCESS, WARNING, ERROR, DEBUG
    }

    /**
     * text is always prefix + " | " + detail, built once so layouts that measure or draw the whole
     * line match the two parts.
     */
    private record Notification(String prefix, String detail, String text, Type type, long time, boolean force) {}

    private static Notifications notifications;

    private static final List<Notification> queue = new ArrayList<>();
    private static final int WIDTH = 160;
    private static final long LIFETIME = 3000;
    private static final long ANIM_IN = 250;
    private static final long ANIM_OUT = 300;
    private static final int MAX_VISIBLE = 5;

    public static void push(String prefix, String detail, Type type) {
        push(prefix, detail, type, false);
    }

    public static void push(String prefix, String detail, Type type, boolean force) {
        if (!force && GhostMode.shouldHideNotifications()) return;
        // Newest goes to index 0, so slot 0 sits nearest the anchor edge. Trimming the tail drops
        // the oldest beyond MAX_VISIBLE.
        queue.add(0, new Notification(prefix, detail, prefix + " | " + detail, type, System.currentTimeMillis(), force));
        while (queue.size() > MAX_VISIBLE) queue.remove(queue.size() - 1);
    }

    public static void render(class_332 ctx) {
        if (queue.isEmpty()) return;

        long now = System.currentTimeMillis();
        // Entries expire LIFETIME ms after push. An entry aged exactly LIFETIME survives one more
        // frame at alpha 0.
        queue.removeIf(n -> now - n.time > LIFETIME);

        // When hidden or the module is off, only forced notifications survive
        if (GhostMode.shouldHideNotifications() || !getNotifications().isEnabled()) {
            queue.removeIf(n -> !n.force);
            if (queue.isEmpty()) return;
        }

        // Still needed when nothing is hidden, because the expiry pass above can empty the queue.
        if (queue.isEmpty()) return;

        class_310 mc = class_310.method_1551();
        class_327 tr = mc.field_1772;
        int screenW = mc.method_22683().method_4486();
        int screenH = mc.method_22683().method_4502();

        Style style = getStyle();

        for (int i = 0; i < queue.size(); i++) {
            Notification n = queue.get(i);
            // TICKER shows only the newest entry. Older ones keep ageing and expire unseen.
            if (style == Style.TICKER && i > 0) break;

            long age = now - n.time;
            float progress = class_3532.method_15363(age / (float) LIFETIME, 0f, 1f);
            float alpha = fadeAlpha(age);
            int color = colorOf(n.type);

            draw(ctx, tr, style, n, i, screenW, screenH, color, progress, alpha, age);
        }
    }

    private static void draw(class_332 ctx, class_327 tr, Style style, Notification n,
                             int idx, int screenW, int screenH, int color, float progress, float alpha, long age) {
        String text = n.text;

        switch (style) {
            case CLASSIC -> {
                int h = 24;
                int x = screenW - WIDTH - 4;
                // Slots stack upward from the bottom. With screenH 480, slot 0 is at y 440 and
                // slot 1 at y 410.
                int y = screenH - 10 - (idx + 1) * (h + 6);

                ctx.method_25294(x, y, x + WIDTH, y + h, withAlpha(0xAA000000, alpha));
                ctx.method_25294(x, y, x + 2, y + h, withAlpha(color, alpha));

                ctx.method_25303(tr, text, x + 6, y + 5, withAlpha(0xFFFFFFFF, alpha));

                // The bar shrinks as time runs out. At age 1500 ms, progress is 0.5 and barW is 78
                // of 156.
                int barW = (int) ((WIDTH - 4) * (1f - progress));
                ctx.method_25294(x + 2, y + h - 1, x + 2 + barW, y + h, withAlpha(color, alpha));
            }

            case COMPACT -> {
                int h = 14;
                int x = screenW - WIDTH - 4;
                int y = screenH - 10 - (idx + 1) * (h + 3);

                ctx.method_25294(x, y, x + WIDTH, y + h, withAlpha(0xAA000000, alpha));
                ctx.method_25294(x + 4, y + 5, x + 8, y + 9, withAlpha(color, alpha));
                ctx.method_25303(tr, text, x + 12, y + 3, withAlpha(0xFFFFFFFF, alpha));
            }

            case SLIDE -> {
                int h = 24;
                int off = slideOffset(age);
                int x = screenW - WIDTH - 4 + off;
                int y = screenH - 10 - (idx + 1) * (h + 6);

                // SLIDE animates position only, so its colours are drawn at full alpha.
                ctx.method_25294(x, y, x + WIDTH, y + h, 0xAA000000);
                ctx.method_25294(x, y, x + 2, y + h, color);
                ctx.method_25303(tr, text, x + 6, y + 5, 0xFFFFFFFF);

                int barW = (int) ((WIDTH - 4) * (1f - progress));
                ctx.method_25294(x + 2, y + h - 1, x + 2 + barW, y + h, color);
            }

            case FADE -> {
                int h = 24;
                int x = screenW - WIDTH - 4;
                int y = screenH - 10 - (idx + 1) * (h + 6);

                ctx.method_25294(x, y, x + WIDTH, y + h, withAlpha(0xCC000000, alpha));
                ctx.method_25294(x, y, x + 2, y + h, withAlpha(color, alpha));
                ctx.method_25303(tr, text, x + 6, y + 5, withAlpha(0xFFFFFFFF, alpha));
            }

            case MINIMAL -> {
                int h = 12;
                int y = screenH - 10 - (idx + 1) * (h + 2);
                // Right-aligned by the full text width. This works because prefix plus " | " plus
                // detail is exactly text.
                int x = screenW - 4 - tr.method_1727(text);

                ctx.method_25303(tr, n.prefix, x, y, withAlpha(color, alpha));
                ctx.method_25303(tr, " | " + n.detail, x + tr.method_1727(n.prefix), y, withAlpha(0xFFFFFFFF, alpha));
            }

            case OUTLINE -> {
                int h = 22;
                int x = screenW - WIDTH - 4;
                int y = screenH - 10 - (idx + 1) * (h + 6);

                ctx.method_25294(x + 1, y + 1, x + WIDTH - 1, y + h - 1, withAlpha(0x66000000, alpha));
                drawBorder(ctx, x, y, WIDTH, h, withAlpha(color, alpha));
                ctx.method_25303(tr, text, x + 6, y + 7, withAlpha(0xFFFFFFFF, alpha));
            }

            case TOAST -> {
                int h = 26;
                // The box widens to fit long text with 20 px of padding, and never gets narrower
                // than WIDTH.
                int w = Math.max(WIDTH, tr.method_1727(text) + 20);
                int x = (screenW - w) / 2;
                int y = 8 + idx * (h + 4);

                // Three rects leave the four corner pixels empty, giving a clipped-corner look.
                ctx.method_25294(x + 1, y, x + w - 1, y + 1, withAlpha(0xCC101010, alpha));
                ctx.method_25294(x, y + 1, x + w, y + h - 1, withAlpha(0xCC101010, alpha));
                ctx.method_25294(x + 1, y + h - 1, x + w - 1, y + h, withAlpha(0xCC101010, alpha));
                ctx.method_25294(x + 6, y + 10, x + 10, y + 16, withAlpha(color, alpha));
                ctx.method_25303(tr, text, x + 16, y + 9, withAlpha(0xFFFFFFFF, alpha));

                int barW = (int) ((w - 2) * (1f - progress));
                ctx.method_25294(x + 1, y + h - 2, x + 1 + barW, y + h - 1, withAlpha(color, alpha));
            }

            case CHAT -> {
                int h = 10;
                int x = 4;
                int y = screenH - 48 - (idx + 1) * (h + 1);

                ctx.method_25294(x - 2, y - 1, x + tr.method_1727(text) + 4, y + 9, withAlpha(0x66000000, alpha));
                ctx.method_25303(tr, n.prefix, x, y, withAlpha(color, alpha));
                ctx.method_25303(tr, " " + n.detail, x + tr.method_1727(n.prefix), y, withAlpha(0xFFFFFFFF, alpha));
            }

            case BANNER -> {
                int h = 16;
                // Banners stack downward from the top edge across the full screen width.
                int y = idx * (h + 2);

                ctx.method_25294(0, y, screenW, y + h, withAlpha(tint(color), alpha));
                ctx.method_25294(0, y + h - 1, screenW, y + h, withAlpha(color, alpha));
                ctx.method_25300(tr, text, screenW / 2, y + 4, withAlpha(0xFFFFFFFF, alpha));
            }

            case TICKER -> {
                int h = 14;
                int off = slideOffset(age);
                int w = tr.method_1727(text) + 16;
                int x = screenW - w - 4 + off;
                int y = screenH - 24;

                ctx.method_25294(x, y, x + w, y + h, withAlpha(0xAA000000, alpha));
                ctx.method_25294(x, y, x + 2, y + h, withAlpha(color, alpha));
                ctx.method_25303(tr, text, x + 8, y + 3, withAlpha(0xFFFFFFFF, alpha));
            }
        }
    }

    /**
     * Fades in linearly over the first 250 ms and out over the last 300 ms. Age 125 gives 0.5, and
     * so does age 2850. The max keeps ages past LIFETIME at 0.
     */
    private static float fadeAlpha(long age) {
        if (age < ANIM_IN) {
            return age / (float) ANIM_IN;
        }
        long left = LIFETIME - age;
        if (left < ANIM_OUT) {
            return Math.max(0, left / (float) ANIM_OUT);
        }
        return 1f;
    }

    /**
     * Offset to the right in pixels. travel is 168, so the box starts fully off to the right. Age
     * 2850 gives t 0.5 and an offset of 21.
     */
    private static int slideOffset(long age) {
        int travel = WIDTH + 8;
        if (age < ANIM_IN) {
            float t = age / (float) ANIM_IN;
            return (int) (travel * (1f - easeOut(t)));
        }
        long left = LIFETIME - age;
        if (left < ANIM_OUT) {
            float t = 1f - left / (float) ANIM_OUT;
            return (int) (travel * easeIn(t));
        }
        return 0;
    }

    private static float easeOut(float t) {
        return 1f - (1f - t) * (1f - t) * (1f - t);
    }

    private static float easeIn(float t) {
        return t * t * t;
    }

    /**
     * Scales the colour's own alpha byte instead of replacing it. 0xAA (170) at alpha 0.5 becomes
     * 85.
     */
    private static int withAlpha(int color, float alpha) {
        int base = (color >>> 24) & 0xFF;
        int channel = (int) (base * class_3532.method_15363(alpha, 0f, 1f));
        return (channel << 24) | (color & 0x00FFFFFF);
    }

    /**
     * Quarters each channel under a fixed 0xCC alpha. 0xFF88AAFF becomes 0xCC222A3F.
     */
    private static int tint(int color) {
        int r = ((color >> 16) & 0xFF) / 4;
        int g = ((color >> 8) & 0xFF) / 4;
        int b = (color & 0xFF) / 4;
        return 0xCC000000 | (r << 16) | (g << 8) | b;
    }

    private static int colorOf(Type type) {
        return switch (type) {
            case COMBAT -> 0xFFFF5555;
            case BACKTRACK -> 0xFF88AAFF;
            case REACH -> 0xFFFFAA44;
            case SUCCESS -> 0xFF55FF55;
            case WARNING -> 0xFFFFFF55;
            case ERROR -> 0xFFFF5555;
            case DEBUG -> 0xFF5555FF;
            // INFO and any later types fall through to grey. COMBAT and ERROR share the same red.
            default -> 0xFF888888;
        };
    }

    private static Style getStyle() {
        Notifications mod = getNotifications();
        if (mod == null) return Style.CLASSIC;
        // The setting holds an ordinal, so reordering Style changes which saved value maps to
        // which layout.
        int idx = (int) mod.getSetting("style").value;
        Style[] all = Style.values();
        if (idx < 0 || idx >= all.length) return Style.CLASSIC;
        return all[idx];
    }

    private static Notifications getNotifications() {
        // Cached after the first non-null lookup. A null result is looked up again on the next
        // call.
        if (notifications == null) {
            notifications = (Notifications) CalridorClient.getInstance()
                    .getModuleManager().getModule("Notifications");
        }
        return notifications;
    }

    private static void drawBorder(class_332 ctx, int x, int y, int w, int h, int color) {
        ctx.method_25294(x, y, x + w, y + 1, color);
        ctx.method_25294(x, y + h - 1, x + w, y + h, color);
        // The side edges skip the top and bottom rows, so translucent corners are not drawn twice.
        ctx.method_25294(x, y + 1, x + 1, y + h - 1, color);
        ctx.method_25294(x + w - 1, y + 1, x + w, y + h - 1, color);
    }
}
