/*
 * Shows every ToyType as a scrolling column of cards, with a side panel that picks one at random
 * through a spinning reel, and hands the chosen toy to the "Toys" module. Each draw call
 * recomputes the layout, advances smooth scrolling, card tilt and the roll timers, and then draws.
 * While drawing, it records hit boxes that carry a tooltip and an action. Clicks test those boxes
 * from the last drawn frame in reverse order. A roll moves from idle to spin to hold and then
 * confirms its winner. Confirming or closing goes through the animator's close animation before
 * switching to the parent screen.
 */
package calridor.ui.clickgui;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_437;

import calridor.CalridorClient;
import calridor.module.Setting;
import calridor.module.client.Toys;
import calridor.module.client.Toys.ToyType;

public class ToySelectionScreen extends class_437 {
    private final class_437 parent;

    // ---- sizes ----
    private static final int COL_W = 300;
    private static final int GAMBLE_W = 150;
    private static final int GAMBLE_MIN_H = 96;
    private static final int COL_GAP = 22;

    private static final int HEAD_OVER = 10;
    private static final int HEAD_H = 28;
    private static final int HEAD_GAP = 20;

    private static final int FEED_MAX = 260;

    private static final int CARD_GAP = 10;
    private static final int CARD_PAD = 9;
    private static final int BOX_H = 16;
    private static final int BOX_GAP = 6;
    private static final int NAME_MIN = 104;
    private static final int LINE_H = 10;
    private static final int BTN_H = 18;
    private static final int X_W = 17;
    private static final int CARD_H = 49;

    /**
     * Thickness of the accent strip along the top edge of the header and the gamble panel, in GUI
     * units.
     */
    private static final float TOP_BAR = 2F;
    private static final float LEFT_BAR = 3F;

    /**
     * Tilt limits, in degrees. Scroll movement times TILT_PER_PX gives the target lean.
     * TILT_SETTLE is the per-second easing rate. TILT_VARY lets each card's lean differ by up to
     * ±30%.
     */
    private static final float TILT_MAX = 6F;
    private static final float TILT_PER_PX = 0.5F;
    private static final float TILT_SETTLE = 9F;
    private static final float TILT_VARY = 0.3F;

    /**
     * Roll phases. P_IDLE shows the feed, P_SPIN animates the reel, and P_HOLD shows the winner
     * for HOLD_TIME seconds before confirming.
     */
    private static final int P_IDLE = 0;
    private static final int P_SPIN = 1;
    private static final int P_HOLD = 2;
    /**
     * The reel holds REEL_LEN random toys. Slot WIN_AT is overwritten with the winner, so six
     * cells always follow it and fill the band at the end of the spin.
     */
    private static final int REEL_LEN = 48;
    private static final int WIN_AT = 42;
    private static final int CELL_W = 86;
    private static final int CELL_GAP = 4;
    private static final int BAND_H = 48;

    /**
     * Roll timings are in seconds of measured wall time (dtSec), not draw calls.
     */
    private static final float ROLL_TIME = 5.2F;
    private static final float HOLD_TIME = 1.5F;
    private static final float LAND_JITTER = 0.7F;
    private static final boolean ROLL_SOUND = true;


    /**
     * Animation start steps for each section. Rows within a section add ROW_STEP each, so cards
     * trail the header and the gamble panel starts after the first cards.
     */
    private static final float S_HEAD = 0.0F;
    private static final float S_CARDS = 0.5F;
    private static final float S_GAMBLE = 1.0F;
    private static final float ROW_STEP = 0.25F;

    /**
     * Group ids that feed seed(), so each section and row gets its own animation seed.
     */
    private static final int G_HEAD = 0;
    private static final int G_CARDS = 1;
    private static final int G_GAMBLE = 2;

    private static final int TXT_MAIN = 0xFFECECF2;
    private static final int TXT_DIM = 0xFF9A9AAB;
    private static final int TXT_FAINT = 0xFF5F5F6D;
    private static final int TXT_ON_PILL = 0xFF17101A;
    private static final int CARD_BG = new Color(18, 15, 21, 242).getRGB();
    private static final int CARD_HOVER = new Color(27, 22, 31, 246).getRGB();
    private static final int CELL_BG = new Color(24, 20, 28, 250).getRGB();
    private static final int BOX_BG = new Color(255, 255, 255, 10).getRGB();
    private static final int LINE = new Color(255, 255, 255, 40).getRGB();
    private static final int BTN_BG = new Color(34, 28, 38, 240).getRGB();
    private static final int BTN_HOVER = new Color(54, 44, 60, 246).getRGB();

    /**
     * Colours indexed by a toy's power minus one. rarity() clamps the power to 1..5, so index 0 to
     * 4.
     */
    private static final int[] RARITY = {
            new Color(122, 122, 140).getRGB(),
            new Color(88, 140, 226).getRGB(),
            new Color(140, 102, 226).getRGB(),
            new Color(226, 102, 186).getRGB(),
            new Color(209, 175, 222).getRGB(),
    };

    /**
     * Immutable snapshot of all ToyType constants, in declaration order. `selected` indexes it and
     * is range-checked before use in confirm().
     */
    private final List<ToyType> toys;
    private int selected;

    private String desc(ToyType toy) {
        return toy.description;
    }


    /**
     * Hit area in GUI units. The box is rotated by deg degrees about (px, py) and limited
     * vertically to clipTop..clipBot, which copy the feed clip that was active when it was built.
     */
    private record Box(float x, float y, float w, float h, float deg, float px, float py,
                       float clipTop, float clipBot) {
        boolean contains(double mx, double my) {
            // Screen-space vertical clip test first, so parts of a card scrolled outside the feed
            // cannot be clicked.
            if (my < clipTop || my > clipBot) return false;
            double dx = mx - px, dy = my - py;
            // Rotates the mouse point by the opposite angle about the pivot. The point then lands
            // in the box's unrotated frame, where a plain axis-aligned test works.
            double r = -Math.toRadians(deg);
            double cos = Math.cos(r), sin = Math.sin(r);
            double lx = px + dx * cos - dy * sin;
            double ly = py + dx * sin + dy * cos;
            return lx >= x && lx <= x + w && ly >= y && ly <= y + h;
        }
    }

    /**
     * Recorded interaction. tip may be null (no tooltip), and action may be null, in which case a
     * click is still consumed.
     */
    private record Hit(Box box, String tip, Runnable action) {}

    private final GuiAnimator animator = new GuiAnimator();
    private boolean opened;
    /**
     * Rebuilt on every draw call. Click handling therefore uses the boxes from the most recently
     * drawn frame.
     */
    private final List<Hit> hits = new ArrayList<>();
    private final Random rng = new Random();

    private int colX, gambleX, headX, headW, headY;
    private int feedTop, feedBot, feedH, panelH;
    /**
     * scroll and scrollTarget are ≤ 0 and offset cards upward. maxScroll is written by feed(), so
     * scrollStep() clamps against the previous frame's value.
     */
    private float scroll, scrollTarget, maxScroll;
    private int mx, my;
    private String hoverTip;
    private float tiltAmt;
    private float lastScroll;
    /**
     * Device scale read each frame and floored at 1. rect() and its helpers multiply by it to snap
     * edges to whole device pixels.
     */
    private float ss = 1.0F;

    public ToySelectionScreen() { this(null); }

    public ToySelectionScreen(class_437 parent) {
        super(class_2561.method_43470("Toys"));
        this.parent = parent;
        this.toys = List.of(ToyType.values());
        this.selected = 0;
    }

    @Override protected void method_25426() {
        super.method_25426();
        // The opened flag makes later calls skip animator.open(), so repeat calls do not restart
        // the opening animation.
        if (!opened) { animator.open(); opened = true; }
    }

    @Override public boolean method_25421() { return false; }

    private Theme t() { return Theme.current; }
    private class_327 tr() { return this.field_22793; }
    private int ac() { return t().accent.getRGB(); }

    /**
     * Returns null rather than throwing when the client, the module manager or the lookup is
     * unavailable. Every setting reader below then falls back to its default.
     */
    private calridor.module.Module clickGui() {
        try {
            if (CalridorClient.getInstance() == null || CalridorClient.getInstance().getModuleManager() == null) {
                return null;
            }
            return CalridorClient.getInstance().getModuleManager().getModule("ClickGUI");
        } catch (Throwable e) {
            return null;
        }
    }

    private boolean isClean() {
        calridor.module.Module m = clickGui();
        return m != null && m.getSetting("clean") != null && m.getSetting("clean").asBoolean();
    }

    /**
     * Reads a ClickGUI setting as an int clamped to 0..255, or returns def when the module or
     * setting is missing. For example, a value of 300 gives 255.
     */
    private int getAlpha(String id, int def) {
        calridor.module.Module m = clickGui();
        Setting s = m == null ? null : m.getSetting(id);
        return s != null ? Math.max(0, Math.min(255, (int) s.value)) : def;
    }

    /**
     * In clean mode this replaces the colour's alpha with the "mainopacity" value (default 40).
     * Otherwise the colour passes through unchanged.
     */
    private int content(int color) {
        return isClean() ? withAlpha(color, getAlpha("mainopacity", 40)) : color;
    }

    /**
     * Uses the opacity as the alpha byte over the fixed RGB 0x08080E.
     */
    private int bgMain() {
        return (Math.min(255, getAlpha("mainopacity", 40)) << 24) | 0x0808_0E;
    }


    private int phase = P_IDLE;
    private final List<ToyType> reel = new ArrayList<>();
    private float rollT;
    private float holdT;
    private float reelOffset;
    private float reelTarget;
    private int lastTickCell = -1;
    /**
     * ±1e9 means no clip. beginClip() narrows these and endClip() restores them, so only boxes
     * built while the feed clip is active get a vertical limit.
     */
    private float clipT = -1e9F, clipB = 1e9F;
    /**
     * Seconds since the previous draw call. Starts at 1/60 so the first frame has a sensible step.
     */
    private float dtSec = 0.016666668F;
    private long lastNanos;

    private ToyType winner;

    private int rarity(ToyType toy) {
        // Power is clamped before indexing, so 0 or less uses the first colour and 6 or more uses
        // the last.
        return RARITY[clampInt(toy.power, 1, 5) - 1];
    }

    private boolean revealed() { return phase == P_HOLD && winner != null; }

    /**
     * Hands the toy over only when `selected` is in range and the "Toys" module is a Toys
     * instance. The screen closes in every case.
     */
    private void confirm() {
        if (selected >= 0 && selected < toys.size()) {
            ToyType toy = toys.get(selected);
            CalridorClient c = CalridorClient.getInstance();
            calridor.module.Module m = c.getModuleManager().getModule("Toys");
            if (m instanceof Toys toysMod) toysMod.select(toy);
        }
        method_25419();
    }

    /** Pushes the animation transform, rotating by {@code deg} around the pivot (px, py). */
    private void push(class_332 ctx, GuiAnimator.Frame f, float px, float py, float deg) {
        // Moves to the pivot plus the frame offset, then scales (never below 0.05) and rotates,
        // then moves back. Scale and rotation therefore act about (px, py).
        ctx.method_51448().pushMatrix();
        ctx.method_51448().translate(px + f.offsetX(), py + f.offsetY());
        if (f.scale() != 1F) ctx.method_51448().scale(Math.max(0.05F, f.scale()), Math.max(0.05F, f.scale()));
        if (deg != 0F) ctx.method_51448().rotate((float) Math.toRadians(deg));
        ctx.method_51448().translate(-px, -py);
    }

    private void pop(class_332 ctx) {
        ctx.method_51448().popMatrix();
    }


    /**
     * Outside SPATIAL order, the header's row 0 starts at 0.25, card 3 at 0.5 + 4 × 0.25 = 1.5,
     * and the gamble panel at 1.25.
     */
    private float step(float section, int index, float x, float y) {
        if (animator.order() == GuiAnimator.Order.SPATIAL) {
            return animator.spatialStep(x, y, this.field_22789, this.field_22790);
        }
        return section + (index + 1) * ROW_STEP;
    }

    /**
     * Linear mix of group and row. For example, card row 2 gives 1 × 131 + 2 × 17 + 7 = 172.
     */
    private static int seed(int group, int row) { return group * 131 + row * 17 + 7; }

    private GuiAnimator.Frame frame(float section, int index, float x, float y, int group, int row) {
        return animator.frame(step(section, index, x, y), seed(group, row));
    }

    /**
     * Scales the shared tilt by a fixed per-id factor in about 0.7..1.3, then clamps it to ±6°.
     * Neighbouring cards therefore lean slightly differently.
     */
    private float tilt(int id) {
        if (tiltAmt == 0F) return 0F;
        int hash = (id * 73856093) ^ 0x5f3e;
        float vary = 1F + TILT_VARY * ((Math.abs(hash) % 1000) / 500F - 1F);
        return clamp(tiltAmt * vary, -TILT_MAX, TILT_MAX);
    }

    private int leanRoom() {
        // The 1.3 factor matches the largest tilt variation. At the full 6°, a card's half width
        // of 150 swings ceil(150 × sin 6°) + 1 = 17 px vertically, which beginClip() adds to the
        // clip.
        float deg = Math.min(TILT_MAX, Math.abs(tiltAmt) * 1.3F);
        if (deg <= 0F) return 0;
        return (int) Math.ceil((COL_W / 2.0) * Math.sin(Math.toRadians(deg))) + 1;
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        // Closing finishes here, once the close animation has run out.
        if (animator.isClosing() && animator.isDone()) { finishClose(); return; }


        long nowN = System.nanoTime();
        // Capped at 0.1 s, so a stall cannot jump the reel or the tilt easing forward.
        dtSec = (lastNanos == 0L) ? 0.016666668F : Math.min(0.1F, (nowN - lastNanos) / 1_000_000_000F);
        lastNanos = nowN;

        ss = field_22787 != null && field_22787.method_22683() != null ? field_22787.method_22683().method_4495() : 1F;
        if (ss < 1F) ss = 1F;

        mx = mouseX; my = mouseY;
        // Clearing hits and hoverTip before drawing makes each frame register its own boxes and
        // tooltip afresh.
        hits.clear();
        hoverTip = null;

        // Layout must come before scrollStep and rollStep, because both use positions from it and
        // the draw calls below use their results.
        layout();
        scrollStep(delta);
        rollStep();

        int bg = isClean() ? bgMain() : 0xAA05050A;
        // The background alpha follows the open/close fade. For example, 0xAA (170) at half fade
        // gives 85.
        int baseA = (int) (((bg >>> 24) & 0xFF) * animator.fade());
        ctx.method_25294(0, 0, this.field_22789, this.field_22790, withAlpha(bg, baseA));

        header(ctx);
        // During a roll the reel band replaces the card feed and scrollbar. The gamble panel and
        // tooltip are always drawn, with the tooltip last so it sits on top.
        if (phase == P_IDLE) {
            feed(ctx);
            scrollbar(ctx);
        } else {
            reelBand(ctx);
        }
        gamblePanel(ctx);
        tooltip(ctx);

    }

    private void layout() {
        // For a width of 800, blockW is 472, so colX is 164, gambleX is 486 and the header spans
        // 154..474. Narrow windows pin colX at 18.
        int blockW = COL_W + COL_GAP + GAMBLE_W;
        colX = Math.max(18, (this.field_22789 - blockW) / 2);
        gambleX = colX + COL_W + COL_GAP;
        headX = colX - HEAD_OVER;
        headW = COL_W + HEAD_OVER * 2;

        // For 5 toys at height 480, wanted is 5 × 49 + 4 × 10 = 285 and avail − 48 is 360. feedH
        // is then capped at 260, giving headY 86, feedTop 134 and feedBot 394.
        int wanted = Math.max(1, toys.size()) * CARD_H + Math.max(0, toys.size() - 1) * CARD_GAP;
        int avail = Math.max(140, this.field_22790 - 72);
        feedH = Math.min(FEED_MAX, Math.min(wanted, avail - HEAD_H - HEAD_GAP));
        feedH = Math.max(72, feedH);
        panelH = Math.max(feedH, GAMBLE_MIN_H);

        int total = HEAD_H + HEAD_GAP + Math.max(feedH, panelH);
        headY = Math.max(14, (this.field_22790 - total) / 2);
        feedTop = headY + HEAD_H + HEAD_GAP;
        feedBot = feedTop + feedH;
    }

    private void scrollStep(float delta) {
        // Keeps the target within [-maxScroll, 0]. While maxScroll is still 0 on the first frame,
        // any scroll snaps back to the top.
        if (scrollTarget > 0) scrollTarget = 0;
        if (scrollTarget < -maxScroll) scrollTarget = -maxScroll;
        // Eases scroll toward its target by a fraction of the gap. With delta 1, it closes 60% per
        // call and snaps once within 0.5 px.
        float lerp = Math.min(1F, Math.max(0.15F, delta * 0.6F));
        scroll += (scrollTarget - scroll) * lerp;
        if (Math.abs(scroll - scrollTarget) < 0.5F) scroll = scrollTarget;

        float moved = scroll - lastScroll;
        lastScroll = scroll;
        // The lean follows scroll speed. 8 px of movement in one frame asks for 4°. The tilt eases
        // toward that at rate dtSec × 9 and snaps to 0 below 0.03°.
        float want = clamp(moved * TILT_PER_PX, -TILT_MAX, TILT_MAX);
        tiltAmt += (want - tiltAmt) * Math.min(1F, dtSec * TILT_SETTLE);
        if (Math.abs(tiltAmt) < 0.03F) tiltAmt = 0F;
    }

    private void header(class_332 ctx) {
        float cx = headX + headW / 2F;
        float cy = headY + HEAD_H / 2F;
        GuiAnimator.Frame f = frame(S_HEAD, 0, cx, cy, G_HEAD, 0);
        float a = f.alpha();

        int pillW = tr().method_1727("TOYS") + 24;
        // Header boxes have no rotation. Clicks are ignored until the animator is done, so the
        // animated offset and scale applied by push() need no match here.
        Box pill = box(headX + HEAD_OVER, headY + 6, pillW, BOX_H, 0F, cx, cy);
        Box close = box(headX + headW - HEAD_OVER - X_W, headY + 6.5F, X_W, BOX_H - 1, 0F, cx, cy);
        boolean hc = hov(close);

        push(ctx, f, cx, cy, 0F);
        shell(ctx, headX, headY, headW, HEAD_H, a, false);
        bar(ctx, headX, headY, headW, TOP_BAR, c(ac(), a));

        rect(ctx, pill.x(), pill.y(), pill.w(), pill.h(), c(ac(), a));
        text(ctx, "TOYS", pill.x() + (pill.w() - tr().method_1727("TOYS")) / 2F, pill.y() + (pill.h() - 8) / 2F, ct(TXT_ON_PILL, a));
        button(ctx, close, "X", hc, a, false);
        pop(ctx);

        // The tooltip says "toy" for a single entry. The pill has no action, so clicking it only
        // consumes the click.
        add(pill, toys.size() + (toys.size() == 1 ? " toy" : " toys")
                + " \u00b7 Up/Down select \u00b7 Enter throw \u00b7 Space gamble", null);
        add(close, "Close", this::method_25419);

    }

    /**
     * off shows the button as disabled, with no hover look and faint text, even when the mouse is
     * over it.
     */
    private void button(class_332 ctx, Box b, String s, boolean hovered, float a, boolean off) {
        rect(ctx, b.x(), b.y(), b.w(), b.h(), c(hovered && !off ? BTN_HOVER : BTN_BG, a));
        border(ctx, b.x(), b.y(), b.w(), b.h(), c(hovered && !off ? withAlpha(ac(), 170) : LINE, a));
        float tx = b.x() + (b.w() - tr().method_1727(s)) / 2F;
        text(ctx, s, tx, b.y() + (b.h() - 8) / 2F, ct(off ? TXT_FAINT : TXT_MAIN, a));
    }

    private void feed(class_332 ctx) {
        if (toys.isEmpty()) { maxScroll = 0; return; }
        beginClip(ctx);
        float y = feedTop + scroll;
        for (int i = 0; i < toys.size(); i++) {
            // Only cards within 60 px of the feed are drawn. The margin lets tilted or animating
            // cards at the edges still appear.
            if (y + CARD_H >= feedTop - 60 && y <= feedBot + 60) card(ctx, toys.get(i), y, i);
            y += CARD_H + CARD_GAP;
        }
        endClip(ctx);
        // For 5 toys, 285 px of content in a 260 px feed gives maxScroll 25.
        float total = toys.size() * CARD_H + Math.max(0, toys.size() - 1) * CARD_GAP;
        maxScroll = Math.max(0, total - (feedBot - feedTop));
    }

    private void card(class_332 ctx, ToyType toy, float y, int index) {
        float cx = colX + COL_W / 2F;
        float cy = y + CARD_H / 2F;
        // The id is offset by 2 from the index, so the tilt hash for card 0 does not use id 0.
        float deg = tilt(index + 2);
        // The hit box carries the same rotation and pivot as the drawing, so hovering and clicking
        // follow the tilted card.
        Box b = box(colX, y, COL_W, CARD_H, deg, cx, cy);
        boolean hv = hov(b);
        boolean sel = index == selected;
        GuiAnimator.Frame f = frame(S_CARDS, index, cx, cy, G_CARDS, index);
        float a = f.alpha();
        push(ctx, f, cx, cy, deg);
        shell(ctx, colX, y, COL_W, CARD_H, a, hv);
        if (sel) border(ctx, colX, y, COL_W, CARD_H, c(withAlpha(ac(), 190), a));
        vbar(ctx, colX, y, LEFT_BAR, CARD_H, c(sel || hv ? ac() : withAlpha(ac(), 190), a));

        float x = colX + CARD_PAD + LEFT_BAR;
        float ty = y + CARD_PAD;

        String nm = fit(toy.name, 200);
        // The name box is at least 104 px, or the text width plus 20. Names are first trimmed to
        // 200 px.
        int nw = Math.max(NAME_MIN, tr().method_1727(nm) + 20);
        rect(ctx, x, ty, nw, BOX_H, c(BOX_BG, a));
        border(ctx, x, ty, nw, BOX_H, c(sel || hv ? withAlpha(ac(), 150) : LINE, a));
        text(ctx, nm, x + (nw - tr().method_1727(nm)) / 2F, ty + (BOX_H - 8) / 2F, ct(sel ? ac() : TXT_MAIN, a));

        float bx = x + nw + BOX_GAP;
        int bw = pipsW() + 12;
        rect(ctx, bx, ty, bw, BOX_H, c(BOX_BG, a));
        border(ctx, bx, ty, bw, BOX_H, c(LINE, a));
        pips(ctx, toy, bx + 6, ty + (BOX_H - 4) / 2F, a, rarity(toy));

        float lineY = ty + BOX_H + BOX_GAP;
        // The description is trimmed to the card's inner width, 300 − 18 − 3 = 279 px.
        text(ctx, fit(desc(toy), (int) (COL_W - CARD_PAD * 2 - LEFT_BAR)), x, lineY - 1, ct(TXT_DIM, a));

        pop(ctx);

        add(b, "Throw " + toy.name, () -> { selected = index; confirm(); });
    }

    /**
     * Five 4 px pips with four 2 px gaps make 28 px.
     */
    private int pipsW() { return clampInt(5, 0, 5) * 4 + (5 - 1) * 2; }

    private void pips(class_332 ctx, ToyType toy, float x, float y, float a, int on) {
        // Power is clamped to 0..5 here. The first p pips take the rarity colour and the rest are
        // faint.
        int p = clampInt(toy.power, 0, 5);
        for (int i = 0; i < 5; i++) {
            rect(ctx, x + i * 6, y, 4, 4, c(i < p ? on : withAlpha(TXT_FAINT, 170), a));
        }
    }


    private void gamblePanel(class_332 ctx) {
        float x = gambleX, y = feedTop, h = panelH;
        float cx = x + GAMBLE_W / 2F;
        float cy = y + h / 2F;
        GuiAnimator.Frame f = frame(S_GAMBLE, 0, cx, cy, G_GAMBLE, 0);
        float a = f.alpha();

        Box btn = box(x + 8, y + h - 8 - BTN_H, GAMBLE_W - 16, BTN_H, 0F, cx, cy);
        // The hover look applies only when idle, because startRoll() ignores clicks in the other
        // phases.
        boolean hb = hov(btn) && phase == P_IDLE;

        push(ctx, f, cx, cy, 0F);
        shell(ctx, x, y, GAMBLE_W, h, a, false);
        bar(ctx, x, y, GAMBLE_W, TOP_BAR, c(revealed() ? rarity(winner) : ac(), a));

        float ty = y + 12;
        for (String line : hintLines()) {
            text(ctx, line, cx - tr().method_1727(line) / 2F, ty, ct(revealed() ? TXT_MAIN : TXT_DIM, a));
            ty += 10;
        }

        if (phase == P_SPIN) {
            float pw = GAMBLE_W - 32, py = y + h / 2F;
            String q = "? ? ?";
            text(ctx, q, cx - tr().method_1727(q) / 2F, py - 18, ct(TXT_FAINT, a));
            rect(ctx, cx - pw / 2F, py, pw, 3, c(withAlpha(0xFFFFFFFF, 26), a));
            // The progress bar fills linearly with rollT over ROLL_TIME, while the reel itself
            // eases.
            rect(ctx, cx - pw / 2F, py, pw * clamp(rollT / ROLL_TIME, 0, 1), 3, c(ac(), a));
        } else if (revealed()) {
            ty += 4;
            String nm = fit(winner.name, GAMBLE_W - 16);
            text(ctx, nm, cx - tr().method_1727(nm) / 2F, ty, ct(rarity(winner), a));
            ty += 12;
            pips(ctx, winner, cx - pipsW() / 2F, ty, a, rarity(winner));
        }

        String label = switch (phase) {
            case P_SPIN -> "ROLLING";
            case P_HOLD -> "LOCKED IN";
            default -> "GAMBLE";
        };
        button(ctx, btn, label, hb, a, phase != P_IDLE);


        pop(ctx);

        // The action stays attached in every phase. startRoll() does nothing unless idle, and
        // clicks during a roll are handled before the hit boxes are tested.
        add(btn, phase == P_IDLE ? "Roll for a random toy" : null, this::startRoll);
    }

    private List<String> hintLines() {
        return switch (phase) {
            case P_SPIN -> List.of("Rolling...");
            case P_HOLD -> List.of("You got");
            // Wraps the idle hint to the panel's inner width of 134 px.
            default -> wrap(tr(), "Click to choose random one or press \"SPACE\"", GAMBLE_W - 16);
        };
    }

    private void startRoll() {
        if (phase != P_IDLE || toys.isEmpty()) return;
        // The winner is drawn uniformly first. The other reel cells are independent random fill,
        // and slot WIN_AT is then forced to the winner.
        winner = toys.get(rng.nextInt(toys.size()));
        reel.clear();
        for (int i = 0; i < REEL_LEN; i++) reel.add(toys.get(rng.nextInt(toys.size())));
        reel.set(WIN_AT, winner);

        int pitch = CELL_W + CELL_GAP;
        float jitter = (rng.nextFloat() - 0.5F) * CELL_W * LAND_JITTER;
        // land the winning cell's center under the band's center marker
        reelTarget = WIN_AT * pitch + CELL_W / 2F - COL_W / 2F + jitter;
        reelOffset = 0F;

        rollT = 0F;
        holdT = 0F;
        lastTickCell = -1;
        phase = P_SPIN;
        // Freezes the feed at its current position while the reel is shown.
        scrollTarget = scroll;
    }

    private void cancelRoll() {
        phase = P_IDLE;
        winner = null;
        reel.clear();
        reelOffset = 0F;
    }

    private void rollStep() {
        if (phase == P_SPIN) {
            rollT += dtSec;
            float t = Math.min(1F, rollT / ROLL_TIME);
            // Quartic ease-out. At half time, t = 0.5 gives 1 − 0.5⁴ = 0.9375, so the reel has
            // covered about 94% of its distance.
            float ease = 1F - (float) Math.pow(1F - t, 4);
            reelOffset = reelTarget * ease;

            int pitch = CELL_W + CELL_GAP;
            // The index of the cell under the centre marker. Each change plays a tick whose pitch
            // rises from 1.1 to 1.6 over the roll.
            int cellNow = (int) ((reelOffset + COL_W / 2F) / pitch);
            if (cellNow != lastTickCell) { lastTickCell = cellNow; blip(1.1F + t * 0.5F); }
            // When the spin ends, the phase switches to hold with a higher tick. After HOLD_TIME
            // more seconds the prize is taken.
            if (t >= 1F) { phase = P_HOLD; holdT = 0F; blip(1.8F); }
        } else if (phase == P_HOLD) {
            holdT += dtSec;
            if (holdT >= HOLD_TIME) takePrize();
        }
    }

    private void takePrize() {
        // rollStep keeps running during the close animation and holdT stays past HOLD_TIME. This
        // guard stops confirm() from being repeated every frame.
        if (animator.isClosing()) return;
        int idx = toys.indexOf(winner);
        if (idx >= 0) selected = idx;
        confirm();
    }

    private void blip(float pitch) {
        if (!ROLL_SOUND || field_22787 == null || field_22787.field_1724 == null) return;
        // Volume is fixed at 0.35 and the pitch is kept within 0.5..2.
        field_22787.field_1724.method_5783(class_3417.field_15015.comp_349(), 0.35F, clamp(pitch, 0.5F, 2F));
    }

    private void reelBand(class_332 ctx) {
        float bx = colX;
        // The band is centred vertically in the feed area, which is given at least 92 px. With a
        // 260 px feed, the band starts 106 px below feedTop.
        float region = Math.max(feedBot - feedTop, BAND_H + 44);
        float by = feedTop + (region - BAND_H) / 2F;
        float cx = bx + COL_W / 2F;
        float cy = by + BAND_H / 2F;
        GuiAnimator.Frame f = frame(S_CARDS, 0, cx, cy, G_CARDS, 0);
        float a = f.alpha();

        push(ctx, f, cx, cy, 0F);
        shell(ctx, bx, by, COL_W, BAND_H, a, false);

        pop(ctx);

        // Cells are drawn outside the animated transform, inside the band's inner rectangle inset
        // by 1 px, and scroll horizontally by reelOffset.
        ctx.method_44379((int) bx + 1, (int) by + 1, (int) (bx + COL_W) - 1, (int) (by + BAND_H) - 1);
        int pitch = CELL_W + CELL_GAP;
        // Only cells overlapping the band are drawn. At offset 3673 that is cells 40 to 45.
        int first = Math.max(0, (int) Math.floor(reelOffset / pitch));
        int last = Math.min(reel.size() - 1, (int) Math.ceil((reelOffset + COL_W) / pitch));
        for (int i = first; i <= last; i++) {
            cell(ctx, reel.get(i), bx + i * pitch - reelOffset, by + 5, CELL_W, BAND_H - 10, a);
        }
        ctx.method_44380();


        // Twenty 1 px strips on each side darken the edges, from alpha 170 at the rim down to 8
        // inward.
        for (int i = 0; i < 20; i++) {
            int al = (int) (170 * (1F - i / 20F));
            rect(ctx, bx + 1 + i, by + 1, 1, BAND_H - 2, c(withAlpha(0x000000, al), a));
            rect(ctx, bx + COL_W - 2 - i, by + 1, 1, BAND_H - 2, c(withAlpha(0x000000, al), a));
        }


        int marker = revealed() ? rarity(winner) : ac();
        rect(ctx, cx - 1, by - 5, 2, BAND_H + 10, c(marker, a));
        rect(ctx, cx - 3, by - 5, 6, 2, c(marker, a));
        rect(ctx, cx - 3, by + BAND_H + 3, 6, 2, c(marker, a));

        String cap = revealed() ? winner.name : "opening...";
        text(ctx, cap, cx - tr().method_1727(cap) / 2F, by - 18,
                ct(revealed() ? rarity(winner) : TXT_DIM, a));
        String esc = "Esc to back out";
        text(ctx, esc, cx - tr().method_1727(esc) / 2F, by + BAND_H + 12, ct(TXT_FAINT, a));
    }

    private void cell(class_332 ctx, ToyType toy, float x, float y, float w, float h, float a) {
        int col = rarity(toy);
        rect(ctx, x, y, w, h, c(content(CELL_BG), a));
        border(ctx, x, y, w, h, c(withAlpha(col, 100), a));
        bar(ctx, x, y, w, 2, c(col, a));
        String nm = fit(toy.name, (int) w - 10);
        text(ctx, nm, x + (w - tr().method_1727(nm)) / 2F, y + h / 2F - 10, ct(TXT_MAIN, a));
        pips(ctx, toy, x + (w - pipsW()) / 2F, y + h / 2F + 4, a, col);
    }

    private void shell(class_332 ctx, float x, float y, float w, float h, float a, boolean hovered) {
        for (int i = 4; i >= 1; i--) {
            // Four shadow rings shifted 2 px down, from the widest ring at alpha 4 to the
            // innermost at 16, drawn before the body covers their centre.
            rect(ctx, x - i, y - i + 2, w + i * 2, h + i * 2, c(withAlpha(0x000000, 20 - i * 4), a));
        }
        rect(ctx, x, y, w, h, c(content(hovered ? CARD_HOVER : CARD_BG), a));
        border(ctx, x, y, w, h, c(hovered ? withAlpha(ac(), 160) : LINE, a));
    }

    private void scrollbar(class_332 ctx) {
        if (maxScroll <= 0) return;
        float viewH = feedBot - feedTop;
        // The knob's share of the track equals the visible share of the content, with a minimum of
        // 14 px. A 260 px view over 25 px of overflow gives about 237 px.
        float knobH = Math.max(14, viewH * (viewH / (viewH + maxScroll)));
        float knobY = feedTop + (viewH - knobH) * (-scroll / maxScroll);
        float x = colX + COL_W + 5;
        float a = animator.fade();
        rect(ctx, x, feedTop, 2, viewH, c(withAlpha(0xFFFFFFFF, 14), a));
        rect(ctx, x, knobY, 2, knobH, c(withAlpha(ac(), 180), a));
    }

    private void tooltip(class_332 ctx) {
        // Tooltips wait for the animator to finish, matching the click handler, which ignores
        // input until then.
        if (hoverTip == null || hoverTip.isEmpty() || !animator.isDone()) return;
        int w = tr().method_1727(hoverTip) + 8;
        float x = Math.min(mx + 10, this.field_22789 - w - 4);
        float y = Math.max(4, my - 14);
        float h = 13;
        rect(ctx, x, y, w, h, new Color(10, 8, 12, 244).getRGB());
        border(ctx, x, y, w, h, withAlpha(ac(), 150));
        text(ctx, hoverTip, x + 4, y + 3, TXT_MAIN);
    }

    private void beginClip(class_332 ctx) {
        // During the open/close fade the clip grows by up to 90 px, so cards that are still moving
        // are not cut off. The tilt room is added on every side.
        int grow = Math.round((1F - animator.fade()) * 90);
        int lean = leanRoom();
        clipT = feedTop - grow - lean;
        clipB = feedBot + grow + lean;
        ctx.method_44379(colX - 12 - lean, (int) clipT, colX + COL_W + 12 + lean, (int) clipB);
    }

    private void endClip(class_332 ctx) {
        ctx.method_44380();
        clipT = -1e9F;
        clipB = 1e9F;
    }

    private Box box(float x, float y, float w, float h, float deg, float px, float py) {
        return new Box(x, y, w, h, deg, px, py, clipT, clipB);
    }

    private boolean hov(Box b) { return b.contains(mx, my); }

    private void add(Box b, String tip, Runnable action) {
        hits.add(new Hit(b, tip, action));
        if (tip != null && hov(b)) hoverTip = tip;
    }

    private void rect(class_332 ctx, float x, float y, float w, float h, int color) {
        // Empty or negative sizes draw nothing. Otherwise the edges are converted to rounded
        // device pixels.
        if (w <= 0 || h <= 0) return;
        fillDev(ctx, Math.round(x * ss), Math.round(y * ss),
                Math.round((x + w) * ss), Math.round((y + h) * ss), color);
    }

    private void bar(class_332 ctx, float x, float y, float w, float thick, int color) {
        if (w <= 0 || thick <= 0) return;
        int y1 = Math.round(y * ss);
        // Thickness is rounded separately from position, so a thin bar keeps at least one device
        // pixel wherever it lands.
        int y2 = y1 + Math.max(1, Math.round(thick * ss));
        fillDev(ctx, Math.round(x * ss), y1, Math.round((x + w) * ss), y2, color);
    }

    private void vbar(class_332 ctx, float x, float y, float thick, float h, int color) {
        if (h <= 0 || thick <= 0) return;
        int x1 = Math.round(x * ss);
        int x2 = x1 + Math.max(1, Math.round(thick * ss));
        fillDev(ctx, x1, Math.round(y * ss), x2, Math.round((y + h) * ss), color);
    }

    private void fillDev(class_332 ctx, int x1, int y1, int x2, int y2, int color) {
        // Each fill is at least one device pixel wide and tall.
        if (x2 <= x1) x2 = x1 + 1;
        if (y2 <= y1) y2 = y1 + 1;
        ctx.method_51448().pushMatrix();
        // Device coordinates are drawn under a 1/ss scale, so the rounded edges fall on whole
        // device pixels.
        ctx.method_51448().scale(1F / ss, 1F / ss);
        ctx.method_25294(x1, y1, x2, y2, color);
        ctx.method_51448().popMatrix();
    }

    private void border(class_332 ctx, float x, float y, float w, float h, int color) {
        // Lines are 1/ss units thick, which rect() turns into one device pixel.
        float px = 1F / ss;
        rect(ctx, x, y, w, px, color);
        rect(ctx, x, y + h - px, w, px, color);
        rect(ctx, x, y, px, h, color);
        rect(ctx, x + w - px, y, px, h, color);
    }

    private void text(class_332 ctx, String s, float x, float y, int color) {
        if (s == null || s.isEmpty()) return;
        ctx.method_25303(tr(), s, Math.round(x), Math.round(y), color);
    }

    private static int withAlpha(int color, int alpha) {
        // Replaces the top byte with the alpha clamped to 0..255, keeping the RGB.
        return (color & 0x00FFFFFF) | (Math.max(0, Math.min(255, alpha)) << 24);
    }

    private static int c(int color, float mul) {
        // Scales the colour's existing alpha by mul, clamped to 0..1. For example, alpha 242 at
        // 0.5 becomes 121.
        return withAlpha(color, (int) (((color >>> 24) & 0xFF) * clamp(mul, 0F, 1F)));
    }

    private static int ct(int color, float mul) {
        // Same as c(), but the alpha never drops below 4.
        return withAlpha(color, Math.max(4, (int) (((color >>> 24) & 0xFF) * clamp(mul, 0F, 1F))));
    }

    private static float clamp(float v, float lo, float hi) { return v < lo ? lo : Math.min(v, hi); }

    private static int clampInt(int v, int lo, int hi) { return v < lo ? lo : Math.min(v, hi); }

    /**
     * Greedy word wrap on single spaces, with empty words skipped. A word wider than maxW gets its
     * own line unsplit, and empty input yields one empty line.
     */
    private List<String> wrap(class_327 tr, String text, int maxW) {
        List<String> out = new ArrayList<>();
        if (text == null || text.isEmpty()) { out.add(""); return out; }
        StringBuilder line = new StringBuilder();
        for (String word : text.split(" ")) {
            if (word.isEmpty()) continue;
            String candidate = line.length() == 0 ? word : line + " " + word;
            if (tr.method_1727(candidate) <= maxW) {
                line.setLength(0);
                line.append(candidate);
            } else {
                if (line.length() > 0) { out.add(line.toString()); line.setLength(0); }
                line.append(word);
            }
        }
        out.add(line.toString());
        return out;
    }

    /**
     * Adds characters while the prefix plus ".." still fits. If not even the first character fits,
     * the result is just "..".
     */
    private String fit(String s, int maxW) {
        if (s == null) return "";
        if (tr().method_1727(s) <= maxW) return s;
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length() && tr().method_1727(out.toString() + s.charAt(i) + "..") <= maxW; i++)
            out.append(s.charAt(i));
        return out + "..";
    }


    @Override
    public boolean method_25402(class_11909 click, boolean isScreen) {
        // Clicks are consumed but ignored while animating. Hit boxes are not adjusted for the
        // animated offset and scale.
        if (animator.isClosing() || !animator.isDone()) return true;
        // During hold a click takes the prize at once. During spin clicks are swallowed.
        if (phase == P_HOLD) { takePrize(); return true; }
        if (phase == P_SPIN) return true;
        // Tests from the last box added, so boxes drawn later, which sit on top, win overlaps.
        for (int i = hits.size() - 1; i >= 0; i--) {
            Hit h = hits.get(i);
            if (h.box().contains(click.comp_4798(), click.comp_4799())) {
                if (h.action() != null) h.action().run();
                return true;
            }
        }
        return super.method_25402(click, isScreen);
    }


    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Scrolling is swallowed during a roll. Each step moves the target 24 px and scrollStep()
        // clamps it on the next draw.
        if (phase != P_IDLE) return true;
        scrollTarget += (float) verticalAmount * 24F;
        return true;
    }

    @Override
    public boolean method_25404(class_11908 keyInput) {
        if (animator.isClosing()) return true;
        int key = keyInput.comp_4795();
        // During a roll, key 256 cancels it. Keys 257, 335 and 32 take the prize only in hold, and
        // every other key is swallowed.
        if (phase != P_IDLE) {
            if (key == 256) { cancelRoll(); return true; }
            if (phase == P_HOLD && (key == 257 || key == 335 || key == 32)) takePrize();
            return true;
        }
        switch (key) {
            case 256 -> { method_25419(); return true; }
            case 32 -> { startRoll(); return true; }
            case 257, 335 -> { confirm(); return true; }
            case 265 -> { selected = Math.max(0, selected - 1); ensureVisible(); return true; }
            // With no toys this would set selected to −1. confirm() checks the range before using
            // it.
            case 264 -> { selected = Math.min(toys.size() - 1, selected + 1); ensureVisible(); return true; }
            default -> {
                return super.method_25404(keyInput);
            }
        }
    }

    private void ensureVisible() {
        // The card's top within the feed is the index times 59. For card 4 in a 260 px view, the
        // bottom edge 285 exceeds 260, so the target becomes −25. Changing scrollTarget lets the
        // smoothing animate the move.
        float y = selected * (CARD_H + CARD_GAP);
        float viewH = feedBot - feedTop;
        if (y + scrollTarget < 0) scrollTarget = -y;
        else if (y + CARD_H + scrollTarget > viewH) scrollTarget = viewH - y - CARD_H;
    }

    @Override
    public void method_25419() {
        // Starts the close animation when there is one and it has not started. A second call
        // during closing, or no animation, switches away immediately.
        if (!animator.isClosing() && animator.animates()) animator.beginClose();
        else finishClose();
    }

    /**
     * Passes parent as given, which is null when the no-argument constructor was used.
     */
    private void finishClose() { if (field_22787 != null) field_22787.method_1507(parent); }
}
