/*
 * Draws a one-line status strip for the SVClip module at its x and y settings. text() fetches
 * mod.hudText() at most once per Performance.hudRefreshMs interval and caches the string together
 * with its measured width plus 10 px. Both draw and boundsWidth go through text(), so the strip's
 * width always follows the cached string. The strip is a fixed 12-px fill with a 1-px accent edge
 * on the left, submitted as one batch before the text is drawn.
 */
package calridor.ui.hud;

import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

import calridor.CalridorClient;
import calridor.module.client.SVClip;
import calridor.module.misc.Performance;
import calridor.ui.clickgui.Theme;

/**
 * HUD line showing SVClip's status text while the module is enabled and
 * reports its HUD as visible.
 */
public class SvClipStatus {
    private SVClip cached;
    private final HudRectBatch batch = new HudRectBatch();
    private final HudText line = new HudText();
    /**
     * Starts empty, with width 0, until the first text() call fills both.
     */
    private String cachedText = "";
    private int cachedWidth;
    private long lastTextUpdate;
    private static final int HEIGHT = 12;

    private SVClip getMod() {
        if (cached == null)
            cached = (SVClip) CalridorClient.getInstance().getModuleManager().getModule("SVClip");
        return cached;
    }

    public boolean isVisible() {
        SVClip mod = getMod();
        return mod != null && mod.isEnabled() && mod.hudVisible();
    }

    public void render(class_332 context, class_327 tr) {
        if (!isVisible()) return;
        // Nothing is drawn while field_1724 is null.
        if (class_310.method_1551().field_1724 == null) return;
        draw(context, tr, getMod());
    }

    private void draw(class_332 context, class_327 tr, SVClip mod) {
        int x = (int) mod.getSetting("x").value;
        int y = (int) mod.getSetting("y").value;

        String text = text(mod, tr);
        // Read only after text() has run, so the width matches the string being drawn.
        int w = cachedWidth;

        // Panel fill and 1-px accent edge in one batch.
        batch.begin(context);
        batch.rect(x, y, x + w, y + HEIGHT, -1945104364);
        // The accent edge is queued after the fill, so it covers the fill's leftmost column.
        batch.rect(x, y, x + 1, y + HEIGHT, Theme.current.accent.getRGB());
        batch.submit(context);

        // The 6-px left offset clears the accent edge. Together with the 10 px added to the width,
        // this leaves 4 px on the right.
        line.draw(context, tr, text, x + 6, y + 3, -1250062, Performance.hudShadows());
    }

    private String text(SVClip mod, class_327 tr) {
        long refresh = Performance.hudRefreshMs() * 1_000_000L;
        long now = System.nanoTime();
        // The lastTextUpdate == 0 check forces a fetch on the very first call.
        if (refresh <= 0 || lastTextUpdate == 0 || now - lastTextUpdate >= refresh) {
            lastTextUpdate = now;
            cachedText = mod.hudText();
            cachedWidth = tr.method_1727(cachedText) + 10;
        }
        return cachedText;
    }

    public int boundsWidth(class_327 tr) {
        SVClip mod = getMod();
        // Falls back to 10 when the module cannot be found.
        if (mod == null) return 10;
        // Refreshing through text() keeps the reported width equal to what draw would use.
        text(mod, tr);
        return cachedWidth;
    }

    public int boundsHeight(class_327 tr) {
        return HEIGHT;
    }
}
