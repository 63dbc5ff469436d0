package calridor.ui.clickgui;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_437;

import calridor.CalridorClient;
import calridor.module.Setting;
import calridor.util.BuildInfo;
import calridor.util.ChangelogManager;
import calridor.util.UpdateManager;

/**
 * The release-notes screen: one card per release in a centered, scrollable
 * column, with the staged update pinned to the right.
 *
 * <p>Every row that moves draws inside its own matrix, pushed about its own
 * centre, and pops it when done.
 *
 * <p>What lives here, top to bottom:
 * <ul>
 *   <li>the fixed header — Refresh and the way back to the parent screen;</li>
 *   <li>an optional banner: the fetch failed, or the list is showing notes
 *       saved on disk;</li>
 *   <li>a scrollable feed of release cards — version pill, current-build
 *       badge, collapsible long lists of lines;</li>
 *   <li>the staged card: the newer release the next {@code .update} will
 *       install, pinned to the right so it never scrolls away.</li>
 * </ul>
 * Opens, closes and the animation order come from the shared {@link GuiAnimator}.
 */
public class ChangelogScreen extends class_437 {

    private final class_437 parent;

    public ChangelogScreen(class_437 parent) {
        super(class_2561.method_43470("Changelog"));
        this.parent = parent;
    }

    // ─── geometry ────────────────────────────────────────────────────────────
    // Px in the layout domain; drawing converts to device px by edges
    // (round(pos*s), round((pos+size)*s)) so adjacent edges share an
    // identical rounding decision and a panel spans whole device pixels.

    private static final int   COL_W    = 300;   // one centered reading column
    private static final int   STAGE_W  = 176;   // staged sidebar, right of column
    private static final int   COL_GAP  = 22;
    private static final int   HEAD_OVER= 10;    // header overhang on each side of the column
    private static final int   HEAD_H   = 28;
    private static final int   HEAD_GAP = 20;
    private static final int   FEED_MAX = 250;   // cap even on a tall screen
    private static final int   CARD_GAP = 10;
    private static final int   CARD_PAD = 9;
    private static final int   PILL_H   = 12;
    private static final int   LINE_H   = 10;
    private static final int   BTN_H    = 15;
    private static final int   BTN_W    = 48;
    private static final int   X_W      = 17;
    private static final int   BANNER_H = 14;
    private static final int   COLLAPSED_LINES = 6;

    // ─── design knobs ────────────────────────────────────────────────────────

    /** Accent bar on cards / stage; the header bar is thinner. */
    private static final float TOP_BAR  = 2.0F;
    private static final float HEAD_BAR = 1.0F;
    private static final boolean SHOW_TITLE = false;
    private static final boolean DATE_PILL  = false;

    // ─── scroll lean ─────────────────────────────────────────────────────────
    //
    // Every card leans while the feed scrolls, rotating about its own centre.
    // TILT_MAX caps the lean in degrees.
    private static final float TILT_MAX    = 8.0F;
    private static final float TILT_PER_PX = 0.55F; // lean degrees per px of scroll that frame
    private static final float TILT_SETTLE = 9.0F;  // lerp speed (/s) easing the lean toward its target
    private static final float TILT_VARY   = 0.30F; // per-card ±30% gain; 0 = every card equal

    // ─── motion timing ───────────────────────────────────────────────────────
    //
    // Time is measured in row-steps. A row enters at step
    // `section + (index+1)*ROW_STEP`; the spatial order uses position instead.

    /** Step between successive rows. */
    private static final float ROW_STEP = 0.25F;
    /** When the header begins moving, in row-steps. */
    private static final float S_HEAD   = 0.0F;
    /** When the feed's cards begin, in row-steps. */
    private static final float S_CARDS  = 0.5F;
    /** When the staged card begins, in row-steps. */
    private static final float S_STAGE  = 1.1F;

    // Animation seed group per row.
    private static final int G_HEAD  = 0;
    private static final int G_CARDS = 1;
    private static final int G_STAGE = 2;

    // ─── palette ─────────────────────────────────────────────────────────────

    private static final int TXT_MAIN = 0xFFECECF2;
    private static final int TXT_DIM  = 0xFF9A9AAB;
    private static final int TXT_FAINT= 0xFF5F5F6D;
    private static final int TXT_ON_PILL = 0xFF17101A;

    private static final int CARD_BG    = new Color(18, 15, 21, 242).getRGB();
    private static final int CARD_HOVER = new Color(27, 22, 31, 246).getRGB();
    private static final int LINE       = new Color(255, 255, 255, 26).getRGB();
    private static final int BTN_BG     = new Color(34, 28, 38, 240).getRGB();
    private static final int BTN_HOVER  = new Color(54, 44, 60, 246).getRGB();
    private static final int OK_GREEN   = new Color(101, 214, 118).getRGB();
    private static final int STAGE_TINT = new Color(163, 113, 255).getRGB();
    private static final int BANNER_BG  = new Color(58, 42, 22, 235).getRGB();

    // Line kinds, as colored when drawn.
    private static final int L_HEAD = 0, L_BULLET = 1, L_CONT = 2, L_TEXT = 3, L_RULE = 4;

    private record Line(int kind, String text) {}

    // ─── per-frame state ─────────────────────────────────────────────────────

    private final GuiAnimator animator = new GuiAnimator();

    /**
     * Clickable bounds that follow a card's rotation and the feed's clip:
     * screen-space AABBs are wrong for hover once the card tilts.
     */
    private record Box(float x, float y, float w, float h, float deg,
                       float px, float py, float clipTop, float clipBot) {
        /**
         * Undo the card's rotation by turning the mouse point -deg about the pivot (px,py), then
         * test it against the unrotated rectangle. The clip band is checked first, in screen
         * space, so a card scrolled under the feed's edge cannot be hovered or clicked.
         */
        boolean contains(double mx, double my) {
            if (my < clipTop || my > clipBot) return false;
            double dx = mx - px, dy = my - py;
            double r  = -Math.toRadians(deg);
            double cos = Math.cos(r), sin = Math.sin(r);
            double lx = px + dx * cos - dy * sin;
            double ly = py + dx * sin + dy * cos;
            return lx >= x && lx <= x + w && ly >= y && ly <= y + h;
        }
    }

    private record Hit(Box box, String tip, Runnable action) {}
    private final List<Hit> hits = new ArrayList<>();

    /** Releases whose long line lists are expanded. */
    private final Set<String> expanded = new HashSet<>();

    // ── measured-line cache ───────────────────────────────────────────────────
    // Wrapping an entry's blocks to a pixel width costs string measurement per
    // word. The layout is deterministic for an entry + width, so it is computed
    // once and reused; the cache is dropped when the manager re-reads the
    // feed, which is when an entry's blocks can have changed.
    private final Map<String, List<Line>> lineCache = new HashMap<>();
    private long lineCacheStamp = -1L;

    // Per-frame
    private boolean opened;
    private int  colX, stageX, headX, headW, headY, feedTop, feedBot, feedH;
    private float scroll, scrollTarget, maxScroll;
    private int  mx, my;
    private String hoverTip;
    private long   lastNanos;
    private float  dtSec = 1f / 60f;

    // Scroll lean
    private float tiltAmt;     // eased toward a per-frame target derived from the scroll delta
    private float lastScroll;
    private float ss = 1f, curDeg;

    @Override
    protected void method_25426() {
        super.method_25426();
        // This can run more than once for the same screen instance. The flag keeps the open
        // animation from restarting.
        if (!opened) { animator.open(); opened = true; }
        // Re-read the notes each time the screen opens.
        ChangelogManager.getInstance().refresh();
    }

    @Override public boolean method_25421() { return false; }

    // ─── theme / services ────────────────────────────────────────────────────

    private Theme    t()  { return Theme.current; }
    private class_327 tr() { return field_22793; }
    private int ac()       { return t().accent.getRGB(); }

    private ChangelogManager logs() { return ChangelogManager.getInstance(); }

    private calridor.module.Module clickGui() {
        // Any failure reaching the module manager reads as "no ClickGUI". isClean() is then false
        // and the defaults apply.
        try {
            if (CalridorClient.getInstance() == null
                    || CalridorClient.getInstance().getModuleManager() == null) return null;
            return CalridorClient.getInstance().getModuleManager().getModule("ClickGUI");
        } catch (Throwable ignored) { return null; }
    }

    private boolean isClean() {
        calridor.module.Module m = clickGui();
        return m != null && m.getSetting("clean") != null && m.getSetting("clean").asBoolean();
    }

    private int getAlpha(String id, int def) {
        calridor.module.Module m = clickGui();
        Setting s = (m == null) ? null : m.getSetting(id);
        // The setting's value is truncated to an int and clamped to 0–255. When the ClickGUI
        // module or the setting is missing, def is used.
        return (s != null) ? Math.max(0, Math.min(255, (int) s.value)) : def;
    }

    /**
     * In clean mode the card background keeps its colour but takes the configured opacity as its
     * alpha.
     */
    private int content(int color) { return isClean() ? withAlpha(color, getAlpha("mainopacity", 40)) : color; }

    /** Clean-mode background color with the configured opacity folded in. */
    private int bgMain() { return (Math.min(255, getAlpha("mainopacity", 40)) << 24) | 0x08080E; }

    // ─── staged update, resolved against the log ────────────────────────────

    /** The cached history entry for the release .update would install. */
    private ChangelogManager.Entry staged() {
        // Null when no update is available or the incoming version has no entry in history(). In
        // that case there is no pinned card and the sidebar gets no room.
        if (!UpdateManager.isAvailable()) return null;
        String incoming = UpdateManager.latestVersion();
        for (ChangelogManager.Entry e : logs().history())
            if (e.version().equals(incoming)) return e;
        return null;
    }

    /** True when this entry describes the build actually running. */
    private boolean isRunning(ChangelogManager.Entry e) {
        return e.version().equals(BuildInfo.version());
    }

    /** Visible entries: excludes the staged one — it only ever shows in the pinned card. */
    private List<ChangelogManager.Entry> feedEntries() {
        // The feed list is copied before the staged entry is removed, so the manager's own list is
        // left unchanged.
        List<ChangelogManager.Entry> all = logs().entries();
        ChangelogManager.Entry s = staged();
        if (s == null) return all;
        List<ChangelogManager.Entry> out = new ArrayList<>(all);
        out.remove(s);
        return out;
    }

    // ─── row pivots & stepping ───────────────────────────────────────────────
    //
    // Every moving row draws inside its own pushMatrix about its own centre.

    /** Applies translate + scale + rotation about (px,py). */
    private void push(class_332 ctx, GuiAnimator.Frame f, float px, float py, float deg) {
        // The order matters: move to the pivot plus the animation offset, scale, rotate, then move
        // back. Scaling and leaning then happen about (px,py). Scale is floored at 0.05 so the
        // matrix never collapses to zero.
        ctx.method_51448().pushMatrix();
        ctx.method_51448().translate(px + f.offsetX(), py + f.offsetY());
        if (f.scale() != 1f) ctx.method_51448().scale(Math.max(0.05f, f.scale()), Math.max(0.05f, f.scale()));
        if (deg != 0f) ctx.method_51448().rotate((float) Math.toRadians(deg));
        ctx.method_51448().translate(-px, -py);
        curDeg = deg;
    }

    private void pop(class_332 ctx) { ctx.method_51448().popMatrix(); curDeg = 0f; }

    /** The step row `i` at (x,y) under base `section` — spatial uses position instead. */
    private float step(float section, int index, float x, float y) {
        // In spatial order the step comes from screen position alone; section and index are
        // ignored.
        if (animator.order() == GuiAnimator.Order.SPATIAL)
            return animator.spatialStep(x, y, field_22789, field_22790);
        return section + (index + 1) * ROW_STEP;
    }

    /**
     * Example: G_CARDS row 2 gives 131 + 34 + 7 = 172.
     */
    private static int seed(int group, int row) { return (group * 131) + row * 17 + 7; }

    /** One call per moving row: its entrance frame, with its own seed. */
    private GuiAnimator.Frame frame(float section, int index, float x, float y, int group, int row) {
        return animator.frame(step(section, index, x, y), seed(group, row));
    }

    // ─── scroll lean ─────────────────────────────────────────────────────────
    //
    // `tiltAmt` is the smoothed scroll-induced lean shared by all cards. Each
    // card applies its own fixed ±TILT_VARY gain on top, derived from a hash
    // of the card id, so cards lean in the same direction by slightly
    // different amounts and a card's gain never flickers as it scrolls.

    private float tilt(int id) {
        if (tiltAmt == 0f) return 0f;
        int h = (id * 73856093) ^ 0x5F3E;
        // Gives a fixed per-id factor in roughly -1..1 (0 → -1, 999 → 0.998). The same id always
        // gets the same gain, so a card's lean never jitters from frame to frame.
        float u = (Math.abs(h) % 1000) / 500f - 1f;   // 0..2 → -1..1
        return clamp(tiltAmt * (1f + TILT_VARY * u), -TILT_MAX, TILT_MAX);
    }

    /** Worst-case lean (deg) the feed cards can reach this instant. */
    private float leanPeak() { return Math.min(TILT_MAX, Math.abs(tiltAmt) * 1.3f); }

    /**
     * Px the lean can push a card's corner past the column — ceiled to whole
     * px, because the scissor rect is integer-bounded.
     */
    private int leanRoom() {
        float deg = leanPeak();
        if (deg <= 0f) return 0;
        // Half the column width times sin(lean) is how far a corner swings sideways. At the 8°
        // cap: 150 × 0.139 = 20.9, ceiled to 21, plus 1 = 22 px on each side.
        return (int) Math.ceil(COL_W / 2.0 * Math.sin(Math.toRadians(deg))) + 1;
    }

    // ─── frame ───────────────────────────────────────────────────────────────

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        // Once the close animation has finished, hand back to the parent screen instead of
        // drawing.
        if (animator.isClosing() && animator.isDone()) { finishClose(); return; }

        long now = System.nanoTime();
        // The first frame assumes 60 fps because there is no previous timestamp yet.
        this.dtSec = (lastNanos == 0) ? (1f / 60f) : (now - lastNanos) / 1_000_000_000f;
        lastNanos  = now;
        // Cap the step at 0.1 s so a stalled frame does not make the lean jump straight to its
        // target.
        if (dtSec > 0.1f) dtSec = 0.1f;

        ss = (field_22787 != null && field_22787.method_22683() != null)
                ? field_22787.method_22683().method_4495() : 1f;
        // ss is the device-pixel scale used by rect/bar/fillDev. It is kept at least 1.
        if (ss < 1f) ss = 1f;

        mx = mouseX; my = mouseY;
        hits.clear();
        hoverTip = null;

        layout();
        scrollStep(delta);

        // Background dim, faded with the animator.
        int bg = isClean() ? bgMain() : 0xAA05050A;
        // The dim's own alpha is multiplied by the fade, so it fades in with the screen.
        ctx.method_25294(0, 0, field_22789, field_22790, withAlpha(bg, (int) (((bg >>> 24) & 0xFF) * animator.fade())));

        header(ctx);
        banner(ctx);
        feed(ctx);
        stagedCard(ctx);
        scrollbar(ctx);
        tooltip(ctx);
    }

    // ─── layout: one centered column + a pinned right sidebar ─────────────────

    private void layout() {
        // The staged sidebar is counted in the block width only when there is a staged entry.
        // Without one, the column centres on its own. colX is never less than 18.
        boolean stage = staged() != null;
        int blockW = COL_W + (stage ? COL_GAP + STAGE_W : 0);
        colX  = Math.max(18, (field_22789 - blockW) / 2);
        stageX = colX + COL_W + COL_GAP;
        headX  = colX - HEAD_OVER;
        headW  = COL_W + HEAD_OVER * 2;

        // Height: fill the screen, clamped, so short windows don't squash it.
        int avail = Math.max(140, field_22790 - 72);
        // Example: a screen 300 px tall gives avail 228, feedH 180, blockH 228 and headY 36. The
        // feed is capped at FEED_MAX even on taller screens.
        feedH  = Math.min(FEED_MAX, avail - HEAD_H - HEAD_GAP);
        int blockH = HEAD_H + HEAD_GAP + feedH;
        headY  = Math.max(14, (field_22790 - blockH) / 2);
        feedTop = headY + HEAD_H + HEAD_GAP;
        feedBot = feedTop + feedH;
        // The banner (14 px plus a gap) pushes the feed top down while feedBot stays put, so the
        // feed gets shorter. It is always at least 40 px tall.
        if (hasBanner()) feedTop += 20;
        if (feedBot < feedTop + 40) feedBot = feedTop + 40;
    }

    private void scrollStep(float delta) {
        // Keep scrollTarget in [-maxScroll, 0]; scroll is a negative offset of the feed. maxScroll
        // here is the value feed() computed on the previous frame, because layout and scroll run
        // before the feed is measured.
        if (scrollTarget > 0) scrollTarget = 0;
        if (scrollTarget < -maxScroll) scrollTarget = -maxScroll;
        // The ease uses the frame's delta, with a floor of 15% per frame. The lean below uses
        // wall-clock dtSec instead.
        float lerp = Math.min(1f, Math.max(0.15f, delta * 0.6f));
        scroll += (scrollTarget - scroll) * lerp;
        if (Math.abs(scroll - scrollTarget) < 0.5f) scroll = scrollTarget;

        // ── Scroll lean: ease toward a target derived from this frame's scroll
        //    delta; idle scroll settles the cards back to square.
        float moved = scroll - lastScroll;
        lastScroll = scroll;
        float want = clamp(moved * TILT_PER_PX, -TILT_MAX, TILT_MAX);
        tiltAmt += (want - tiltAmt) * Math.min(1f, dtSec * TILT_SETTLE);
        // Snap tiny leans to exactly 0 so tilt() and leanRoom() take their zero paths and the
        // cards draw unrotated.
        if (Math.abs(tiltAmt) < 0.03f) tiltAmt = 0f;
    }

    // ─── header ──────────────────────────────────────────────────────────────

    private void header(class_332 ctx) {
        boolean loading = logs().isLoading();

        // Own matrix: the header animates on its own.
        float cx = headX + headW / 2f, cy = headY + HEAD_H / 2f;
        GuiAnimator.Frame f = frame(S_HEAD, 0, cx, cy, G_HEAD, 0);
        float a = f.alpha();

        Box label  = box(headX + 10, headY + 6, tr().method_1727("CHANGELOG") + 20, PILL_H + 4, 0f, cx, cy);
        Box refresh = box(headX + headW - 10 - X_W - 5 - BTN_W, headY + 6.5f, BTN_W, BTN_H, 0f, cx, cy);
        Box closeBtn = box(headX + headW - 10 - X_W, headY + 6.5f, X_W, BTN_H, 0f, cx, cy);
        boolean hr = hov(refresh) && !loading, hc = hov(closeBtn);

        push(ctx, f, cx, cy, 0f);
        shell(ctx, headX, headY, headW, HEAD_H, a, false, HEAD_BAR);

        rect(ctx, label.x(), label.y(), label.w(), label.h(), c(0x0CFFFFFF, a));
        border(ctx, label.x(), label.y(), label.w(), label.h(), c(withAlpha(ac(), 120), a));
        text(ctx, "CHANGELOG", label.x() + 10, label.y() + (label.h() - 8) / 2f, ct(ac(), a));

        button(ctx, refresh, loading ? "..." : "Refresh", hr, a, loading);
        button(ctx, closeBtn, "X", hc, a, false);
        pop(ctx);

        // Header hit boxes are unrotated.
        add(label, subtitle(), null);
        add(refresh, "Re-read the release notes from the server", () -> logs().refreshNow());
        add(closeBtn, "Back to the ClickGUI", this::method_25419);
    }

    private void button(class_332 ctx, Box b, String s, boolean hover, float a, boolean off) {
        rect(ctx, b.x(), b.y(), b.w(), b.h(), c(hover ? BTN_HOVER : BTN_BG, a));
        border(ctx, b.x(), b.y(), b.w(), b.h(), c(hover ? withAlpha(ac(), 170) : LINE, a));
        float tx = b.x() + (b.w() - tr().method_1727(s)) / 2f;
        text(ctx, s, tx, b.y() + (b.h() - 8) / 2f, ct(off ? TXT_FAINT : TXT_MAIN, a));
    }

    /** Release count and how long ago the notes were fetched. */
    private String subtitle() {
        int count = logs().entries().size();
        String when = ago(logs().lastFetched());
        // With nothing loaded, loading wins over "no release notes yet".
        if (logs().isLoading() && count == 0) return "fetching release notes...";
        if (count == 0) return "no release notes yet";
        return count + (count == 1 ? " release" : " releases")
                + (when.isEmpty() ? "" : " · updated " + when);
    }

    // ─── banner ──────────────────────────────────────────────────────────────

    private boolean hasBanner() { return !logs().lastError().isEmpty() || logs().showingCacheOnly(); }

    private void banner(class_332 ctx) {
        if (!hasBanner()) return;
        // An error takes precedence over the cache-only notice. "from …" is added only when some
        // fetch time is known.
        boolean error = !logs().lastError().isEmpty();
        String msg = error
                ? "Couldn't reach the update server — showing saved notes"
                    + (logs().lastFetched() == 0L ? "" : " from " + ago(logs().lastFetched()))
                : "Showing notes saved on disk — press Refresh to update";
        // The banner animates with the header, in its own matrix about its centre.
        float y = headY + HEAD_H + HEAD_GAP;
        float cx = colX + COL_W / 2f, cy = y + BANNER_H / 2f;
        GuiAnimator.Frame f = frame(S_HEAD, 1, cx, cy, G_HEAD, 1);
        push(ctx, f, cx, cy, 0f);
        rect(ctx, colX, y, COL_W, BANNER_H, c(BANNER_BG, f.alpha()));
        border(ctx, colX, y, COL_W, BANNER_H, c(withAlpha(0xFFE0A458, 110), f.alpha()));
        text(ctx, fit(msg, COL_W - 10), colX + 5, y + (BANNER_H - 8) / 2f, ct(0xFFE8C79A, f.alpha()));
        pop(ctx);
    }

    // ─── the feed ────────────────────────────────────────────────────────────

    private void feed(class_332 ctx) {
        List<ChangelogManager.Entry> entries = feedEntries();
        // A re-read may have rewritten an entry, so the measured lines for the
        // old text must not outlive the fetch that replaced it.
        if (lineCacheStamp != logs().lastFetched()) {
            lineCacheStamp = logs().lastFetched();
            lineCache.clear();
        }
        // With no entries there is nothing to scroll, and no scissor is opened.
        if (entries.isEmpty()) { emptyState(ctx); maxScroll = 0; return; }

        int innerW = COL_W - CARD_PAD * 2;
        beginClip(ctx);
        float y = feedTop + scroll;
        float total = 0;
        for (int i = 0; i < entries.size(); i++) {
            ChangelogManager.Entry e = entries.get(i);
            List<Line> lines = cache(e, innerW);
            boolean open = expanded.contains(e.version());
            int shown = open ? lines.size() : Math.min(lines.size(), COLLAPSED_LINES);
            int hidden = lines.size() - shown;
            int h = cardHeight(shown, hidden);

            // Only cards within 60 px of the visible feed are drawn, but every card's height still
            // counts toward the total, so maxScroll covers the whole list.
            if (y + h >= feedTop - 60 && y <= feedBot + 60)
                card(ctx, e, lines, shown, hidden, y, h, i);
            y += h + CARD_GAP;
            total += h + CARD_GAP;
        }
        endClip(ctx);
        // Subtract the gap after the last card. Example: three 100 px cards give a total of 330 -
        // 10 = 320, and a 180 px feed gives maxScroll 140.
        maxScroll = Math.max(0, total - CARD_GAP - (feedBot - feedTop));
    }

    /**
     * One release card. It draws inside its own matrix, leaning about its own
     * centre — the transform lives here and only here.
     */
    private void card(class_332 ctx, ChangelogManager.Entry e, List<Line> lines,
                      int shown, int hidden, float y, int h, int index) {
        float cx = colX + COL_W / 2f, cy = y + h / 2f;
        float deg = tilt(index + 2);

        // Hit box rotates with the card.
        Box b = box(colX, y, COL_W, h, deg, cx, cy);
        boolean hv = hov(b);

        GuiAnimator.Frame f = frame(S_CARDS, index, cx, cy, G_CARDS, index);
        push(ctx, f, cx, cy, deg);
        shell(ctx, colX, y, COL_W, h, f.alpha(), hv, TOP_BAR);
        cardBody(ctx, e, lines, shown, hidden, colX, y, COL_W, f.alpha(), false);
        pop(ctx);

        // No tip for a card with COLLAPSED_LINES lines or fewer; clicking it does nothing.
        String tip = hidden > 0 ? "Click to expand " + hidden + " more line" + (hidden == 1 ? "" : "s")
                : lines.size() > COLLAPSED_LINES ? "Click to collapse" : null;
        add(b, tip, () -> {
            if (lines.size() <= COLLAPSED_LINES) return;
            // Toggle: remove() returns false when the version was not expanded, and then it is
            // added. Expansion is keyed by version, so it follows the release, not its position in
            // the list.
            if (!expanded.remove(e.version())) expanded.add(e.version());
        });
    }

    /** The card's interior — drawn inside whatever matrix the caller pushed. */
    private void cardBody(class_332 ctx, ChangelogManager.Entry e, List<Line> lines,
                          int shown, int hidden, float x0, float y0, int w, float a, boolean staged) {
        float x = x0 + CARD_PAD, y = y0 + CARD_PAD;
        int innerW = w - CARD_PAD * 2;
        int pillFill = staged ? STAGE_TINT : ac();

        if (staged)
            text(ctx, "Staged Change", x, y + 2, ct(TXT_MAIN, a));

        String v = "v" + e.version();
        int pw = tr().method_1727(v) + 12;
        // On the staged card the version pill sits at the right, and there is no Current badge or
        // date.
        float px = staged ? x0 + w - CARD_PAD - pw : x;
        rect(ctx, px, y, pw, PILL_H, c(pillFill, a));
        text(ctx, v, px + 6, y + 2, ct(TXT_ON_PILL, a));

        float right = x0 + w - CARD_PAD;
        if (!staged) {
            if (isRunning(e)) {
                String badge = "Current";
                int bw = tr().method_1727(badge) + 12;
                rect(ctx, x + pw + 6, y, bw, PILL_H, c(OK_GREEN, a));
                text(ctx, badge, x + pw + 11, y + 2, ct(TXT_ON_PILL, a));
            }
            String date = e.date() == null ? "" : e.date();
            if (!date.isEmpty()) {
                int dw = tr().method_1727(date);
                text(ctx, date, right - dw, y + 2, ct(TXT_FAINT, a));
            }
        }
        y += PILL_H + 5;

        for (int i = 0; i < shown && i < lines.size(); i++) {
            Line l = lines.get(i);
            switch (l.kind()) {
                // Headings use the accent's RGB with alpha 235.
                case L_HEAD -> text(ctx, fit(l.text(), innerW), x, y, ct((ac() & 0x00FFFFFF) | (235 << 24), a));
                case L_BULLET -> {
                    rect(ctx, x + 1, y + 4, 2, 2, c(ac(), a));
                    text(ctx, fit(l.text(), innerW - 8), x + 8, y, ct(TXT_DIM, a));
                }
                case L_CONT -> text(ctx, fit(l.text(), innerW - 8), x + 8, y, ct(TXT_DIM, a));
                case L_RULE -> rect(ctx, x, y + 5, innerW, 1, c(LINE, a));
                default -> text(ctx, fit(l.text(), innerW), x, y, ct(TXT_DIM, a));
            }
            y += LINE_H;
        }

        if (hidden > 0)
            text(ctx, "+" + hidden + " more — click to expand", x, y, ct(TXT_FAINT, a));
    }

    private int cardHeight(int shown, int hidden) {
        // Padding, pill, a 5 px gap and one row per shown line, plus one row for the "+N more"
        // hint. Example: 8 lines collapsed gives 35 + 60 + 10 = 105.
        int h = PILL_H + CARD_PAD * 2 + 5 + shown * LINE_H;
        if (hidden > 0) h += LINE_H;
        return Math.max(PILL_H + CARD_PAD * 2 + 4, h);
    }

    private void emptyState(class_332 ctx) {
        String title = logs().isLoading() ? "Fetching release notes..." : "No release notes published yet";
        String sub   = logs().isLoading() ? "asking the update server"
                : "releases with a changelog show up here";
        int h = PILL_H + CARD_PAD * 2 + 16;
        float y = feedTop + 10;
        float cx = colX + COL_W / 2f, cy = y + h / 2f;
        GuiAnimator.Frame f = frame(S_CARDS, 0, cx, cy, G_CARDS, 0);
        push(ctx, f, cx, cy, 0f);
        shell(ctx, colX, y, COL_W, h, f.alpha(), false, TOP_BAR);
        text(ctx, title, cx - tr().method_1727(title) / 2f, y + 14, ct(TXT_DIM, f.alpha()));
        text(ctx, sub, cx - tr().method_1727(sub) / 2f, y + 14 + LINE_H + 2, ct(TXT_FAINT, f.alpha()));
        pop(ctx);
    }

    // ─── the staged card, pinned to the right ────────────────────────────────

    private void stagedCard(class_332 ctx) {
        ChangelogManager.Entry s = staged();
        if (s == null) return;
        int innerW = STAGE_W - CARD_PAD * 2;
        List<Line> lines = cache(s, innerW);
        boolean open = expanded.contains(s.version());
        // Collapsed, the staged card shows as many lines as fit the feed height, and never fewer
        // than 3.
        int room = Math.max(3, (feedBot - feedTop - PILL_H - CARD_PAD * 2 - 5) / LINE_H);
        int shown = open ? lines.size() : Math.min(lines.size(), room);
        int hidden = lines.size() - shown;
        // The pinned card is capped at the feed's height. It is drawn outside the feed's scissor,
        // so it does not scroll.
        int h = Math.min(feedBot - feedTop, cardHeight(shown, hidden));
        float y = feedTop;

        // The staged card arrives last (S_STAGE) — its own step, seed and group.
        float cx = stageX + STAGE_W / 2f, cy = y + h / 2f;
        GuiAnimator.Frame f = frame(S_STAGE, 0, cx, cy, G_STAGE, 0);

        Box b = box(stageX, y, STAGE_W, h, 0f, cx, cy);
        push(ctx, f, cx, cy, 0f);
        shell(ctx, stageX, y, STAGE_W, h, f.alpha(), hov(b), TOP_BAR);
        bar(ctx, stageX, y, STAGE_W, TOP_BAR, c(STAGE_TINT, f.alpha()));
        ctx.method_44379(stageX, feedTop, stageX + STAGE_W, feedTop + h);
        cardBody(ctx, s, lines, shown, hidden, stageX, y, STAGE_W, f.alpha(), true);
        ctx.method_44380();
        pop(ctx);

        String more = hidden > 0 ? "Click to expand " + hidden + " more line" + (hidden == 1 ? "" : "s") : null;
        // The staged card's tip is the expand hint, then the collapse hint, then an install note
        // when every line already fits.
        String tip = more != null ? more
                : lines.size() > room ? "Click to collapse"
                : "Install with .update — applies when you close the game";
        add(b, tip, () -> {
            if (lines.size() <= room) return;
            if (!expanded.remove(s.version())) expanded.add(s.version());
        });
    }

    // ─── chrome ──────────────────────────────────────────────────────────────

    private void shell(class_332 ctx, float x, float y, float w, float h, float a,
                       boolean hover, float barH) {
        // A soft shadow: four rings with alpha 4, 8, 12 and 16, outermost faintest, each shifted 2
        // px down.
        for (int i = 4; i >= 1; i--)
            rect(ctx, x - i, y - i + 2, w + i * 2, h + i * 2, c(withAlpha(0x000000, 20 - i * 4), a));
        rect(ctx, x, y, w, h, c(content(hover ? CARD_HOVER : CARD_BG), a));
        border(ctx, x, y, w, h, c(hover ? withAlpha(ac(), 160) : withAlpha(ac(), 70), a));
        bar(ctx, x, y, w, barH, c(ac(), a));
    }

    private void scrollbar(class_332 ctx) {
        if (maxScroll <= 0) return;
        float viewH = feedBot - feedTop;
        // The knob is proportional to the visible share and at least 14 px. Example: viewH 200 and
        // maxScroll 200 give a 100 px knob.
        float knobH = Math.max(14f, viewH * (viewH / (viewH + maxScroll)));
        float knobY = feedTop + (viewH - knobH) * (-scroll / maxScroll);
        float x = colX + COL_W + 5;
        float a  = animator.fade();
        rect(ctx, x, feedTop, 2, viewH, c(withAlpha(0xFFFFFFFF, 14), a));
        rect(ctx, x, knobY, 2, knobH, c(withAlpha(ac(), 180), a));
    }

    private void tooltip(class_332 ctx) {
        // Tips appear only once the animation is done, and the box is kept 4 px from the right
        // edge.
        if (hoverTip == null || hoverTip.isEmpty() || !animator.isDone()) return;
        int w = tr().method_1727(hoverTip) + 8;
        float x = Math.min(mx + 10, field_22789 - w - 4);
        float y = Math.max(4, my - 14);
        rect(ctx, x, y, w, 13, c(new Color(10, 8, 12, 244).getRGB(), 1f));
        border(ctx, x, y, w, 13, c(withAlpha(ac(), 150), 1f));
        text(ctx, hoverTip, x + 4, y + 3, c(TXT_MAIN, 1f));
    }

    // ─── feed clipping ───────────────────────────────────────────────────────

    private float clipT = -1e9f, clipB = 1e9f;

    private void beginClip(class_332 ctx) {
        // While the screen is opening, the scissor grows by up to 90 px so cards still sliding in
        // are not cut off. At fade 0 it grows 90 px, at 0.5 it grows 45 px, and at 1 it does not
        // grow.
        int grow = Math.round((1f - animator.fade()) * 90f);
        int lean = leanRoom(); // leaning cards widen the scissor
        clipT = feedTop - grow - lean; clipB = feedBot + grow + lean;
        // Integer-bounded scissor; the extra margin keeps each card's leaning
        // corners inside it.
        ctx.method_44379(colX - 12 - lean, (int) clipT, colX + COL_W + 12 + lean, (int) clipB);
    }

    private void endClip(class_332 ctx) {
        ctx.method_44380();
        clipT = -1e9f; clipB = 1e9f;
    }

    // ─── geometry / drawing helpers ──────────────────────────────────────────

    private Box box(float x, float y, float w, float h, float deg, float px, float py) {
        // The box records whatever clip band is active when it is built. Feed cards are built
        // between beginClip and endClip and get the feed's band. Everything else gets ±1e9, so its
        // height is never limited.
        return new Box(x, y, w, h, deg, px, py, clipT, clipB);
    }

    private boolean hov(Box b) { return b.contains(mx, my); }

    private void add(Box b, String tip, Runnable action) {
        hits.add(new Hit(b, tip, action));
        // Later boxes override the tip, so the last one added under the mouse wins. This matches
        // the click order below.
        if (tip != null && hov(b)) hoverTip = tip;
    }

    private void rect(class_332 ctx, float x, float y, float w, float h, int color) {
        if (w <= 0 || h <= 0) return;
        fillDev(ctx, Math.round(x * ss), Math.round(y * ss),
                Math.round((x + w) * ss), Math.round((y + h) * ss), color);
    }

    private void bar(class_332 ctx, float x, float y, float w, float thick, int color) {
        if (w <= 0 || thick <= 0) return;
        int y1 = Math.round(y * ss);
        // The thickness is rounded on its own and kept at least one device pixel. At ss=2, a 1.0
        // bar is 2 device pixels and a 2.0 bar is 4.
        int y2 = y1 + Math.max(1, Math.round(thick * ss));
        fillDev(ctx, Math.round(x * ss), y1, Math.round((x + w) * ss), y2, color);
    }

    private void fillDev(class_332 ctx, int x1, int y1, int x2, int y2, int color) {
        // A rect that rounds to nothing still covers one device pixel, so thin lines never vanish.
        if (x2 <= x1) x2 = x1 + 1;
        if (y2 <= y1) y2 = y1 + 1;
        ctx.method_51448().pushMatrix();
        // The coordinates here are already in device pixels. Scaling by 1/ss maps them back onto
        // the layout matrix, so the outer transform (animation, lean) still applies.
        ctx.method_51448().scale(1f / ss, 1f / ss);
        ctx.method_25294(x1, y1, x2, y2, color);
        ctx.method_51448().popMatrix();
    }

    private void border(class_332 ctx, float x, float y, float w, float h, int color) {
        // Each edge is 1/ss layout px, which is exactly one device pixel.
        float px = 1f / ss;
        rect(ctx, x, y, w, px, color);
        rect(ctx, x, y + h - px, w, px, color);
        rect(ctx, x, y, px, h, color);
        rect(ctx, x + w - px, y, px, h, color);
    }

    /** Text draws at a rounded position. */
    private void text(class_332 ctx, String s, float x, float y, int color) {
        if (s == null || s.isEmpty()) return;
        ctx.method_25303(tr(), s, Math.round(x), Math.round(y), color);
    }

    /** Replaces a color's alpha outright (clamped to 0–255). */
    private static int withAlpha(int color, int alpha) {
        return (color & 0x00FFFFFF) | (Math.max(0, Math.min(255, alpha)) << 24);
    }

    /** Scales a color's own alpha by `mul` — for layer fade, which must not invent opacity. */
    private static int c(int color, float mul) {
        return withAlpha(color, (int) (((color >>> 24) & 0xFF) * clamp(mul, 0f, 1f)));
    }

    /** Text fades but never fully vanishes. */
    private static int ct(int color, float mul) {
        // Text alpha never falls below 4, so faded text stays barely present instead of vanishing.
        return withAlpha(color, Math.max(4, (int) (((color >>> 24) & 0xFF) * clamp(mul, 0f, 1f))));
    }

    private static float clamp(float v, float lo, float hi) { return v < lo ? lo : Math.min(v, hi); }

    // ─── changelog rendering: blocks → wrapped, kind-tagged lines ────────────

    private List<Line> cache(ChangelogManager.Entry e, int innerW) {
        // The key is version plus width. The feed and the sidebar wrap the same entry at different
        // widths, and each is cached separately.
        return lineCache.computeIfAbsent(e.version() + "#" + innerW,
                k -> layout(tr(), e, innerW));
    }

    private List<Line> layout(class_327 tr, ChangelogManager.Entry e, int innerW) {
        List<Line> out = new ArrayList<>();
        for (ChangelogManager.Block b : e.blocks()) {
            switch (b.kind()) {
                case HEADING -> wrapInto(out, tr, b.text(), innerW, L_HEAD, L_HEAD);
                case BULLET  -> wrapInto(out, tr, b.text(), innerW - 8, L_BULLET, L_CONT);
                case RULE    -> out.add(new Line(L_RULE, ""));
                default      -> wrapInto(out, tr, b.text(), innerW, L_TEXT, L_TEXT);
            }
        }
        return out;
    }

    private void wrapInto(List<Line> out, class_327 tr, String text, int maxW, int firstKind, int contKind) {
        // The width is floored at 20 px, so very narrow columns still wrap.
        List<String> parts = wrap(tr, text, Math.max(20, maxW));
        for (int i = 0; i < parts.size(); i++)
            out.add(new Line(i == 0 ? firstKind : contKind, parts.get(i)));
    }

    private List<String> wrap(class_327 tr, String text, int maxW) {
        List<String> out = new ArrayList<>();
        // Empty text still yields one empty line, so the block keeps a row.
        if (text == null || text.isEmpty()) { out.add(""); return out; }
        StringBuilder line = new StringBuilder();
        for (String word : text.split(" ")) {
            // Splitting on single spaces leaves empty words where spaces repeat. Skipping them
            // collapses the runs.
            if (word.isEmpty()) continue;
            String candidate = line.length() == 0 ? word : line + " " + word;
            if (tr.method_1727(candidate) <= maxW) {
                line.setLength(0); line.append(candidate);
                continue;
            }
            if (line.length() > 0) { out.add(line.toString()); line.setLength(0); }
            if (tr.method_1727(word) <= maxW) { line.append(word); continue; }
            // One word wider than the column: break it character by character.
            StringBuilder cur = new StringBuilder();
            for (int i = 0; i < word.length(); i++) {
                if (cur.length() > 0 && tr.method_1727(cur.toString() + word.charAt(i)) > maxW) {
                    out.add(cur.toString()); cur.setLength(0);
                }
                cur.append(word.charAt(i));
            }
            // The last piece of a broken word stays in the current line, so following words can
            // join it.
            line.append(cur);
        }
        out.add(line.toString());
        return out;
    }

    /** Hard-truncate with an ellipsis, for one overlong line. */
    private String fit(String s, int maxW) {
        if (s == null) return "";
        if (tr().method_1727(s) <= maxW) return s;
        StringBuilder out = new StringBuilder();
        // Keep characters only while the text plus ".." fits. If not even one fits, the result is
        // just "..".
        for (int i = 0; i < s.length() && tr().method_1727(out.toString() + s.charAt(i) + "..") <= maxW; i++)
            out.append(s.charAt(i));
        return out + "..";
    }

    private static String ago(long millis) {
        if (millis <= 0) return "";
        // Negative differences are clamped to 0, so they read as "just now". Example: 90 minutes
        // gives "1h ago". A non-positive timestamp gives "".
        long d = Math.max(0, System.currentTimeMillis() - millis);
        if (d < 45_000) return "just now";
        if (d < 3_600_000) return (d / 60_000) + "m ago";
        if (d < 86_400_000) return (d / 3_600_000) + "h ago";
        return (d / 86_400_000) + "d ago";
    }

    // ─── input ───────────────────────────────────────────────────────────────

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        // Clicks are swallowed until the open animation has finished and while the screen is
        // closing.
        if (animator.isClosing() || !animator.isDone()) return true;
        // Boxes are hit-tested in the reverse of the order they were added, so the staged card and
        // the last-drawn cards take the click. A matched box consumes the click even when it has
        // no action.
        for (int i = hits.size() - 1; i >= 0; i--) {      // topmost first
            Hit h = hits.get(i);
            if (h.box().contains(click.comp_4798(), click.comp_4799())) {
                if (h.action() != null) h.action().run();
                return true;
            }
        }
        return super.method_25402(click, doubled);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Each wheel notch moves 24 px. Wheel-up (positive) moves the target toward 0, the top.
        scrollTarget += (float) verticalAmount * 24f;
        return true;
    }

    @Override
    public boolean method_25404(class_11908 keyInput) {
        if (animator.isClosing()) return true;
        int key = keyInput.comp_4795();
        if (key == 256) { method_25419(); return true; }      // Escape
        if (key == 82)  { logs().refreshNow(); return true; } // R
        // A page is the feed height less 20 px, and never less than 20.
        int page = Math.max(20, feedBot - feedTop - 20);
        switch (key) {
            case 264 -> scrollTarget -= 24f;   // Down
            case 265 -> scrollTarget += 24f;   // Up
            case 266 -> scrollTarget += page;  // Page Up
            case 267 -> scrollTarget -= page;  // Page Down
            case 268 -> scrollTarget = 0;      // Home
            case 269 -> scrollTarget = -maxScroll; // End
            default  -> { return super.method_25404(keyInput); }
        }
        return true;
    }

    @Override
    public void method_25419() {
        // A second close request while closing, or animations turned off, returns to the parent at
        // once.
        if (animator.isClosing() || !animator.animates()) { finishClose(); return; }
        animator.beginClose();
    }

    private void finishClose() {
        // Back to the screen this one was opened from.
        if (field_22787 != null) field_22787.method_1507(parent);
    }
}
