/*
 * Draws a PvP stats panel from the PvPStats module's counters and settings. build lays out up to
 * three cards, up to five rows and an optional ratio bar, and caches the panel's width and height.
 * draw rebuilds at most once per Performance.hudRefreshMs interval, queues every rectangle into
 * one HudRectBatch, then draws the strings through reused HudText slots. tick runs at the start of
 * each draw to ease the fade and to derive the flash from the module's last event timestamp. The
 * bounds methods can trigger a build before any frame has been drawn.
 */
package calridor.ui.hud;

import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

import calridor.CalridorClient;
import calridor.module.misc.Performance;
import calridor.module.misc.PvPStats;
import calridor.module.visual.DamageWarning;
import calridor.ui.clickgui.Theme;

/**
 * PvP stats HUD panel: three tinted cards (kills, deaths, KD) on top, optional
 * label/value rows underneath and a kill/death ratio bar at the bottom. The top
 * accent bar flashes in the kill or death colour after an event.
 */
public class PvPStatsHud {

    // Default palette (ARGB) — settings with a non-zero alpha override these.
    private static final int TXT_MAIN = -1250062;
    private static final int TXT_DIM = -6645077;
    private static final int PANEL_BG = -233697515;
    private static final int HAIRLINE = -1929379841;

    /** Top accent bar height, plus the card fill / edge alpha levels. */
    private static final int TOP_BAR = 2;
    /**
     * These are alpha levels on a 0–255 scale that withAlpha turns into a fraction of the card
     * colour's own alpha; at full fade, 46 keeps about 18% of it and 153 keeps 60%.
     */
    private static final int CELL_FILL = 46, CELL_EDGE = 153;
    /**
     * These are pixel metrics shared by build and draw. The literal 3 that draw adds after the
     * cards equals BAR_GAP, so changing BAR_GAP alone would make the computed height and the drawn
     * layout disagree.
     */
    private static final int PAD = 4, CELL_H = 20, CELL_PAD = 6, CELL_GAP = 4, ROW_H = 9, BAR_H = 3, BAR_GAP = 3;
    /**
     * Floor on the panel width, used both in build and in boundsWidth.
     */
    private static final int MIN_W = 58;

    /** One label/value row below the cards; which rows appear depends on the preset and toggles. */
    private static final class Row {
        /**
         * Both strings are drawn as they stand, with no width fitting, and each build overwrites
         * them.
         */
        String label, value;
        /**
         * Optional right-aligned value + label pair; {@code value} then follows the left label.
         * null = plain single-value row.
         */
        String rightValue, rightLabel;
    }

    /** One big stat CARD: label up top, value underneath, tinted fill + edge. */
    private static final class Cell {
        String label, value;
        int rgb;
        /**
         * Card width, set by cell() as the wider of the measured label and value widths plus
         * CELL_PAD on each side.
         */
        int w;
    }

    /**
     * Resolved lazily by getMod; if the lookup yields null, it is retried on the next call.
     */
    private PvPStats cached;
    /**
     * Fixed pools matching the most build can fill: three cards and five rows (streak, session,
     * best, damage and combat). Slots are reused by index on every build.
     */
    private final Cell[] cells = {new Cell(), new Cell(), new Cell()};
    private final Row[] rows = {new Row(), new Row(), new Row(), new Row(), new Row()};
    private int cellCount, rowCount;
    private boolean hasBar;
    private final HudRectBatch batch = new HudRectBatch();
    /**
     * One text drawer per string slot, indexed in the same way as the cells and rows arrays.
     */
    private final HudText[] cellLabels = texts(3), cellValues = texts(3);
    private final HudText[] rowLabels = texts(5), rowValues = texts(5), rowRightValues = texts(5),
            rowRightLabels = texts(5);
    /**
     * System.nanoTime of the last build, which draw compares against the refresh interval.
     */
    private long lastBuildNanos;

    /**
     * Fade-in and kill/death flash state, updated each frame.
     */
    private float fade;
    /**
     * Timestamp of the last event already taken from the module; 0 means none has been seen yet.
     */
    private long seenEventMs;
    private boolean seenEventKill;
    /**
     * Starts at 1 right after an event and falls linearly to 0 over the flashtime window.
     */
    private float flash;

    /**
     * Last built metrics so bounds* answer before/without a frame.
     */
    private int lastWidth, lastHeight;

    private PvPStats getMod() {
        if (cached == null)
            cached = (PvPStats) CalridorClient.getInstance().getModuleManager().getModule("PvPStats");
        return cached;
    }

    public boolean isVisible() {
        PvPStats mod = getMod();
        // The panel shows only while the module is enabled and its showstats toggle is on.
        return mod != null && mod.isEnabled() && mod.getSetting("showstats").asBoolean();
    }

    public void render(class_332 context, class_327 tr) {
        if (!isVisible()) return;
        // Nothing is drawn while field_1724 is null.
        if (class_310.method_1551().field_1724 == null) return;
        draw(context, tr, getMod(), false);
    }

    public void renderPreview(class_332 context, class_327 tr) {
        if (!isVisible()) return;
        if (class_310.method_1551().field_1724 == null) return;
        // Passing true makes tick pin the fade at 1, so the preview shows at full opacity whatever
        // the animation state.
        draw(context, tr, getMod(), true);
    }

    public int boundsWidth(class_327 tr) {
        // Builds on demand when nothing has been built yet, so the panel has a size before its
        // first frame.
        if (lastWidth <= 0 && tr != null && getMod() != null) build(getMod(), tr);
        return Math.max(MIN_W, lastWidth);
    }

    public int boundsHeight(class_327 tr) {
        if (lastHeight <= 0 && tr != null && getMod() != null) build(getMod(), tr);
        // A build always gives at least 32 (1+2+23+3 plus 3 of bottom padding), so the floor of 30
        // only applies while nothing has been built, for example when tr is null.
        return Math.max(lastHeight, 30);
    }

    private void draw(class_332 ctx, class_327 tr, PvPStats mod, boolean preview) {
        tick(mod, preview);

        long now = System.nanoTime();
        long refreshNs = Performance.hudRefreshMs() * 1_000_000L;
        // Rebuilds when refresh is disabled (≤0), when the interval has passed, or when nothing is
        // built yet. For example, 50 ms becomes 50,000,000 ns.
        if (refreshNs <= 0 || now - lastBuildNanos >= refreshNs || lastWidth <= 0) {
            lastBuildNanos = now;
            build(mod, tr);
        }

        int w = lastWidth;
        int h = lastHeight;
        float f = fade;
        // A panel that has faded out entirely skips all drawing, batch included.
        if (f <= 0.001f || w <= 0 || h <= 0) return;

        int x = (int) mod.getSetting("x").value;
        int y = (int) mod.getSetting("y").value;

        int accent = DamageWarning.hudColor(accentColor(mod));
        // While a flash is live, the top bar takes the positive colour for a kill or the negative
        // colour for a death. The ratio bar keeps using the plain accent.
        int event = flash > 0.001f
                ? (seenEventKill ? Theme.current.positive : Theme.current.negative)
                : accent;

        // ONE batched fill pass — panel + accent bar + card fills/edges + bar track/fill.
        batch.begin(ctx);
        batch.rect(x, y, x + w, y + h, backgroundColor(mod, f));               // panel fill
        batch.rect(x + 1, y + 1, x + w - 1, y + 1 + TOP_BAR, alphaColor(event, f)); // top accent
        border(batch, x, y, w, h, alphaColor(borderColor(mod), f));

        // Cards start at y+6: a 1-px border, the 2-px accent bar, then a 3-px gap.
        int line = y + 1 + TOP_BAR + BAR_GAP;        // below the top accent bar
        int cx = x + PAD;                             // big value CARDS row
        for (int i = 0; i < cellCount; i++) {
            Cell c = cells[i];
            int rgb = c.rgb;
            // Each card fill takes 46/255 of its kind colour's alpha, scaled again by the fade.
            batch.rect(cx, line, cx + c.w, line + CELL_H, withAlpha(rgb, CELL_FILL * f));
            border(batch, cx, line, c.w, CELL_H, withAlpha(rgb, CELL_EDGE * f));
            cx += c.w + CELL_GAP;
        }
        // After this step, line marks the first row. The rows advance it only in the text pass
        // below, which is why the bar offsets by rowCount * ROW_H.
        line += CELL_H + 3;
        if (hasBar) {                                 // kill/death ratio bar
            int bx = x + PAD;
            int bw = w - PAD * 2;
            batch.rect(bx, line + rowCount * ROW_H, bx + bw, line + rowCount * ROW_H + BAR_H, alphaColor(0xFF333333, f));
            int total = mod.getKills() + mod.getDeaths();
            // The total > 0 guard prevents division by zero. With 3 kills, 1 death and bw 60, the
            // fill spans round(180/4) = 45 px.
            if (total > 0)
                batch.rect(bx, line + rowCount * ROW_H, bx + Math.round((float) (bw * mod.getKills()) / total),
                        line + rowCount * ROW_H + BAR_H, alphaColor(accent, f));
        }
        // Fills are submitted before any text, so the text lands on top of them.
        batch.submit(ctx);

        // Text: card labels (kind-tinted) and values, then the rows.
        boolean shadows = Performance.hudShadows();
        int textCol = textColor(mod, f);
        int labelCol = labelColor(mod, f);
        cx = x + PAD;
        for (int i = 0; i < cellCount; i++) {
            Cell c = cells[i];
            // line has already moved past the cards, so subtracting CELL_H + 3 recovers the card
            // top. The label sits 2 px below that top and the value 11 px below.
            cellLabels[i].draw(ctx, tr, c.label, cx + CELL_PAD, line - CELL_H - 3 + 2, alphaColor(c.rgb, f), shadows);
            cellValues[i].draw(ctx, tr, c.value, cx + CELL_PAD, line - CELL_H - 3 + 11, textCol, shadows);
            cx += c.w + CELL_GAP;
        }
        for (int i = 0; i < rowCount; i++) {
            Row r = rows[i];
            rowLabels[i].draw(ctx, tr, r.label, x + PAD, line, labelCol, shadows);
            if (r.rightLabel != null) {
                // right-aligned "<label> <value>" cell (damage taken)
                rowValues[i].draw(ctx, tr, r.value, x + PAD + tr.method_1727(r.label) + 3, line, textCol, shadows);
                int vw = tr.method_1727(r.rightValue);
                rowRightValues[i].draw(ctx, tr, r.rightValue, x + w - PAD - vw, line, textCol, shadows);
                // The right label ends 3 px before the right-aligned value.
                rowRightLabels[i].draw(ctx, tr, r.rightLabel, x + w - PAD - vw - 3 - tr.method_1727(r.rightLabel), line, labelCol, shadows);
            } else {
                // Plain rows right-align the value against the inner padding.
                rowValues[i].draw(ctx, tr, r.value, x + w - PAD - tr.method_1727(r.value), line, textCol, shadows);
            }
            line += ROW_H;
        }
    }

    /**
     * Four 1-px edge fills queued into the batch.
     */
    private static void border(HudRectBatch batch, int x, int y, int w, int h, int color) {
        // The edges are drawn inside the rectangle, and the corner pixels are filled twice.
        batch.rect(x, y, x + w, y + 1, color);
        batch.rect(x, y + h - 1, x + w, y + h, color);
        batch.rect(x, y, x + 1, y + h, color);
        batch.rect(x + w - 1, y, x + w, y + h, color);
    }

    private static HudText[] texts(int n) {
        HudText[] out = new HudText[n];
        for (int i = 0; i < n; i++) out[i] = new HudText();
        return out;
    }

    /**
     * Builds the cards and rows and caches the panel size; returns its width.
     */
    private int build(PvPStats mod, class_327 tr) {
        // Resetting the counts is enough, because draw reads only the slots below cellCount and
        // rowCount.
        cellCount = 0;
        rowCount = 0;
        hasBar = false;
        // Preset 0 gives cards only. Preset 1 adds the ratio bar, plus the streak row if
        // showstreak is on. Preset 2 or above always shows streak and adds the toggled rows.
        int preset = mod.getSetting("preset").asInt();

        // always-on card row
        cell(cellCount++, tr, "KILLS", String.valueOf(mod.getKills()), killColor(mod));
        cell(cellCount++, tr, "DEATHS", String.valueOf(mod.getDeaths()), deathColor(mod));
        // The KD card always uses TXT_MAIN rather than a configurable colour.
        cell(cellCount++, tr, "KD", mod.getKdText(), TXT_MAIN);

        if (preset >= 1) {
            if (preset >= 2 || mod.getSetting("showstreak").asBoolean())
                row(rowCount++, "STREAK", String.valueOf(mod.getStreak()), null, null);
            hasBar = true;
        }
        if (preset >= 2) {
            if (mod.getSetting("showtime").asBoolean())
                row(rowCount++, "SESSION", mod.getPlayTime(), null, null);
            if (mod.getSetting("showbest").asBoolean())
                row(rowCount++, "BEST", String.valueOf(mod.getBestStreak()), null, null);
            if (mod.getSetting("showdamage").asBoolean())       // damage dealt / taken
                row(rowCount++, "OUT",
                        compact(mod.getDamageDealt()), compact(mod.getDamageTaken()), "IN");
            if (mod.getSetting("showcombat").asBoolean())
                row(rowCount++, "COMBAT", combatText(mod), null, null);
        }

        int content = 0;
        for (int i = 0; i < cellCount; i++) {
            content += cells[i].w;
            if (i > 0) content += CELL_GAP;
        }
        // For example, cards of 40, 46 and 30 px give 40+4+46+4+30 = 124, plus 8 of padding, for a
        // width of 132.
        int w = Math.max(MIN_W, content + PAD * 2);
        // The base is 29. Preset 0 totals 32. Preset 2 with all five rows totals 29+45+6+3 = 83.
        int h = 1 + TOP_BAR + (BAR_GAP + CELL_H) + BAR_GAP;                    // top bar + cards
        if (rowCount > 0) h += rowCount * ROW_H;
        if (hasBar) h += BAR_H + BAR_GAP;
        h += BAR_GAP;                                                          // bottom padding
        lastHeight = h;
        lastWidth = w;
        return w;
    }

    /**
     * Fits a card to its text.
     */
    private void cell(int slot, class_327 tr, String label, String value, int rgb) {
        Cell c = cells[slot];
        c.label = label;
        c.value = value;
        c.rgb = rgb;
        c.w = Math.max(tr.method_1727(label), tr.method_1727(value)) + CELL_PAD * 2;
    }

    private void row(int slot, String label, String value, String rightValue, String rightLabel) {
        Row r = rows[slot];
        r.label = label;
        r.value = value;
        r.rightValue = rightValue;
        r.rightLabel = rightLabel;
    }

    /**
     * Eases the fade toward the module's enabled state and picks up fresh kills/deaths,
     * keeping the event colour until the flash window expires or a new event lands.
     */
    private void tick(PvPStats mod, boolean preview) {
        // The step is applied per frame, so with animspeed 1 the fade goes from 0 to full in 12
        // frames (each step is 0.09).
        float speed = mod.getSetting("animspeed").asFloat() * 0.09f;
        // Disabling the module drops the fade straight to 0 with no fade-out.
        fade = preview ? 1f : (mod.isEnabled() ? Math.min(1f, fade + speed) : 0f);

        long event = mod.getEventMs();
        // A new event is adopted only when its timestamp is non-zero and differs from the one
        // already seen, so the kill-or-death flag is read once per event.
        if (event != 0 && event != seenEventMs) {
            seenEventMs = event;
            seenEventKill = mod.wasEventKill();
        }
        int window = mod.getSetting("flashtime").asInt();
        // For example, with a 500 ms window and 125 ms elapsed, the flash is 0.75. After the
        // window it clamps to 0, and a window ≤0 disables flashing.
        flash = (seenEventMs != 0 && window > 0)
                ? clamp01(1f - (float) (System.currentTimeMillis() - seenEventMs) / window) : 0f;
    }

    // ── colors: settings with zero alpha fall back to the defaults ──

    private int backgroundColor(PvPStats mod, float f) {
        int configured = mod.getSetting("bgcolor").asColor();
        // A configured colour with non-zero alpha wins; otherwise the opacity setting is shifted
        // into the alpha byte over a fixed RGB.
        int base = (configured >>> 24) != 0 ? configured
                : ((mod.getSetting("opacity").asInt() << 24) | 0x120F15);
        return alphaColor(base, f);
    }

    private int accentColor(PvPStats mod) {
        int configured = mod.getSetting("accentcol").asColor();
        return (configured >>> 24) != 0 ? configured : Theme.current.accent.getRGB();
    }

    private int killColor(PvPStats mod) {
        int configured = mod.getSetting("killcol").asColor();
        return (configured >>> 24) != 0 ? configured : Theme.current.positive;
    }

    private int deathColor(PvPStats mod) {
        int configured = mod.getSetting("deathcol").asColor();
        return (configured >>> 24) != 0 ? configured : Theme.current.negative;
    }

    private int borderColor(PvPStats mod) {
        int configured = mod.getSetting("bordercol").asColor();
        return (configured >>> 24) != 0 ? configured : HAIRLINE;
    }

    private static int textColor(PvPStats mod, float f) {
        int configured = mod.getSetting("textcol").asColor();
        return alphaColor((configured >>> 24) != 0 ? configured : TXT_MAIN, f);
    }

    private static int labelColor(PvPStats mod, float f) {
        int configured = mod.getSetting("labelcol").asColor();
        return alphaColor((configured >>> 24) != 0 ? configured : TXT_DIM, f);
    }

    private static String combatText(PvPStats mod) {
        long combat = mod.getCombatMs();
        // A negative combat time shows the placeholder. For example, 125000 ms becomes "2:05".
        if (combat < 0) return "--:--";
        long seconds = combat / 1000;
        return String.format("%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * 9243 -> "9.2k" so the damage row stays inside the panel.
     */
    private static String compact(double value) {
        // For example, 12400 becomes "12k", while values under 1000 are rounded to a plain
        // integer.
        if (value >= 10_000) return String.format("%.0fk", value / 1000);
        if (value >= 1_000) return String.format("%.1fk", value / 1000);
        return String.valueOf(Math.round(value));
    }

    private static int alphaColor(int color, float f) {
        // Scales the colour's existing alpha by f. For example, alpha 255 with f 0.5 gives
        // round(127.5) = 128.
        int a = Math.round(((color >>> 24) & 0xFF) * clamp01(f));
        return (a << 24) | (color & 0xFFFFFF);
    }

    /**
     * ARGB colour with its alpha scaled by `alpha` / 255.
     */
    private static int withAlpha(int color, float alpha) {
        // Same as alphaColor but with a 0–255 input, so 153 on an opaque colour gives alpha 153.
        int a = Math.round(((color >>> 24) & 0xFF) * clamp01(alpha / 255f));
        return (a << 24) | (color & 0xFFFFFF);
    }

    private static float clamp01(float v) {
        // NaN is mapped to 0, so a bad setting value cannot produce a garbage alpha.
        return (Float.isNaN(v) || v < 0) ? 0 : Math.min(v, 1f);
    }
}
