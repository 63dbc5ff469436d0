/*
 * Draws a full-screen game picker: a header strip, a scrollable column with one card per GameType,
 * and a side panel listing nearby running sessions and record boards. Each frame, method_25394
 * resets per-frame state, recomputes the layout, eases the scroll and tilt, rebuilds the panel
 * rows, and then draws. While drawing, every clickable or hoverable area is recorded as a Hit, and
 * method_25402 later tests clicks against that list. A GuiAnimator drives open and close
 * transitions, and clicks are ignored until it reports done. Starting or joining a game goes
 * through GameEngine, gated by approved().
 */
package calridor.ui.clickgui;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_437;

import calridor.CalridorClient;
import calridor.cloud.CloudManager;
import calridor.game.GameEngine;
import calridor.game.GameLeaderboard;
import calridor.game.GameSession;
import calridor.game.GameType;
import calridor.game.ProximityBeacon;
import calridor.module.Setting;
import calridor.module.client.Games;
import calridor.module.client.ServerBridge;
import calridor.util.ChatUtil;

/**
 * Hit boxes and the tooltip come only from the most recent frame, because both are rebuilt during
 * rendering and not when input arrives.
 */
public class GameSelectionScreen extends class_437 {

    /**
     * Layout sizes are in logical GUI pixels; rect, bar and vbar convert them to device pixels
     * with the scale factor ss.
     */
    private static final int COL_W = 300;
    private static final int PANEL_W = 170;
    private static final int PANEL_MIN_H = 150;
    private static final int COL_GAP = 22;
    private static final int HEAD_OVER = 10;
    private static final int HEAD_H = 28;
    private static final int HEAD_GAP = 20;
    private static final int FEED_MAX = 280;
    private static final int CARD_GAP = 10;
    private static final int CARD_PAD = 9;
    private static final int BOX_H = 16;
    private static final int BOX_GAP = 6;
    private static final int NAME_MIN = 104;
    private static final int LINE_H = 10;
    private static final int BTN_H = 18;
    private static final int BTN_W = 74;
    private static final int X_W = 17;
    private static final int DESC_LINES = 2;
    /**
     * The per-card scroll stride is CARD_H + CARD_GAP = 92, which feed, layout and ensureVisible
     * all rely on.
     */
    private static final int CARD_H = 82;
    private static final float TOP_BAR = 2.0f;
    private static final float LEFT_BAR = 3.0f;

    /**
     * Tilt is in degrees: scroll speed times TILT_PER_PX, capped at TILT_MAX, eased toward that
     * target at TILT_SETTLE per second.
     */
    private static final float TILT_MAX = 6.0f;
    private static final float TILT_PER_PX = 0.5f;
    private static final float TILT_SETTLE = 9.0f;
    private static final float TILT_VARY = 0.3f;

    /**
     * Base animation steps: the header starts first, cards begin at 0.5 plus a per-row ROW_STEP,
     * and the panel comes last.
     */
    private static final float S_HEAD = 0.0f;
    private static final float S_CARDS = 0.5f;
    private static final float S_PANEL = 1.0f;
    private static final float ROW_STEP = 0.25f;

    /**
     * Group ids only feed seed(), so that rows in different groups get distinct animator seeds.
     */
    private static final int G_HEAD = 0;
    private static final int G_CARDS = 1;
    private static final int G_PANEL = 2;

    private static final int TXT_MAIN = 0xFFECECF2;
    private static final int TXT_DIM = 0xFF9A9AAB;
    private static final int TXT_FAINT = 0xFF5F5F6D;
    private static final int TXT_ON_PILL = 0xFF17101A;

    private static final int CARD_BG = new Color(18, 15, 21, 242).getRGB();
    private static final int CARD_HOVER = new Color(27, 22, 31, 246).getRGB();
    private static final int BOX_BG = new Color(255, 255, 255, 10).getRGB();
    private static final int LINE = new Color(255, 255, 255, 40).getRGB();
    private static final int BTN_BG = new Color(34, 28, 38, 240).getRGB();
    private static final int BTN_HOVER = new Color(54, 44, 60, 246).getRGB();
    private static final int BTN_OFF = new Color(24, 20, 26, 200).getRGB();
    /**
     * Indexed by party(): index 1 for Catch, 4 for Keep Up, and 3 for everything else. Index 0 and
     * 2 are unused in this screen.
     */
    private static final int[] PARTY = {
            new Color(122, 122, 140).getRGB(), new Color(88, 140, 226).getRGB(),
            new Color(140, 102, 226).getRGB(), new Color(226, 102, 186).getRGB(),
            new Color(209, 175, 222).getRGB(),
    };

    /**
     * Stores the unrotated rectangle together with its rotation pivot and the vertical clip band
     * that was active when it was made, so hit tests match what was drawn.
     */
    private record Box(float x, float y, float w, float h, float deg,
                       float px, float py, float clipTop, float clipBot) {
        // Rotates the point back around the pivot so the test runs against the unrotated rectangle.
        boolean contains(double mx, double my) {
            // Points outside the clip band miss, even if the rotated rectangle reaches there. This
            // stops cards scrolled out of the feed from taking clicks.
            if (my < clipTop || my > clipBot) return false;
            double dx = mx - px, dy = my - py;
            double r = -Math.toRadians(deg);
            double c = Math.cos(r), s = Math.sin(r);
            double lx = px + dx * c - dy * s;
            double ly = py + dx * s + dy * c;
            return lx >= x && lx <= x + w && ly >= y && ly <= y + h;
        }
    }
    /**
     * A null tip adds no tooltip. A null action still consumes the click without doing anything.
     */
    private record Hit(Box box, String tip, Runnable action) {}
    /**
     * Heading rows are drawn brighter in the records list, and they count toward the "+N more"
     * overflow like any other row.
     */
    private record Row(String left, String right, Runnable action, String tip, boolean heading) {}

    private final class_437 parent;
    private final List<GameType> types;

    private final GuiAnimator animator = new GuiAnimator();
    private final List<Hit> hits = new ArrayList<>();
    private final List<Row> nearbyRows = new ArrayList<>();
    private final List<Row> boardRows = new ArrayList<>();

    /**
     * Index into types. It is -1 when types is empty and the next-card key is pressed, which
     * selectedType() treats as no selection.
     */
    private int selected;
    /**
     * Guards animator.open() so that repeated calls to method_25426 do not restart the opening
     * animation.
     */
    private boolean opened;
    private int colX, panelX, headX, headW, headY;
    private int feedTop, feedBot, feedH;
    private int panelTop, panelH;
    /**
     * scroll and scrollTarget are never positive: 0 shows the first card, and -maxScroll shows the
     * last.
     */
    private float scroll, scrollTarget, maxScroll;
    private int mx, my;
    private String hoverTip;
    /**
     * Zero means no frame has been drawn yet, so the first frame assumes 1/60 s.
     */
    private long lastNanos;
    private float dtSec = 1f / 60f;
    private float tiltAmt, lastScroll;
    private float ss = 1f;
    /**
     * Snapshots taken once per frame, so every card, tooltip and button agrees on whether games
     * may start.
     */
    private boolean frameApproved, inGame;

    public GameSelectionScreen() { this(null); }

    public GameSelectionScreen(class_437 parent) {
        super(class_2561.method_43470("Games"));
        this.parent = parent;
        // A fixed snapshot of every GameType, in declaration order; card index i is types.get(i).
        this.types = List.of(GameType.values());
        this.selected = 0;
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        if (!opened) {
            animator.open();
            opened = true;
        }
        // Each init asks for all leaderboards without forcing a refresh; the REFRESH button passes
        // true instead.
        GameLeaderboard.requestAll(false);
    }

    @Override
    public boolean method_25421() { return false; }

    private Theme t() { return Theme.current; }
    private class_327 tr() { return field_22793; }
    private int ac() { return t().accent.getRGB(); }

    /**
     * Any failure while looking up the ClickGUI module yields null, so appearance falls back to
     * defaults rather than breaking the screen.
     */
    private calridor.module.Module clickGui() {
        try {
            if (CalridorClient.getInstance() == null || CalridorClient.getInstance().getModuleManager() == null) return null;
            return CalridorClient.getInstance().getModuleManager().getModule("ClickGUI");
        } catch (Throwable ignored) {
            return null;
        }
    }

    private boolean isClean() {
        calridor.module.Module m = clickGui();
        return m != null && m.getSetting("clean") != null && m.getSetting("clean").asBoolean();
    }

    /**
     * The setting value is cast to int and clamped to 0..255. With no module or no setting, def is
     * returned, for example 40 for mainopacity.
     */
    private int getAlpha(String id, int def) {
        calridor.module.Module m = clickGui();
        Setting sd = m == null ? null : m.getSetting(id);
        return sd != null ? Math.max(0, Math.min(255, (int) sd.value)) : def;
    }

    /**
     * In clean mode, the color's own alpha is replaced by the mainopacity value, so card fills
     * follow the user's opacity.
     */
    private int content(int color) {
        return isClean() ? withAlpha(color, getAlpha("mainopacity", 40)) : color;
    }

    /**
     * With the default 40, this gives 0x2808080E.
     */
    private int bgMain() {
        return (Math.min(255, getAlpha("mainopacity", 40)) << 24) | 0x08080e;
    }

    private Games gamesModule() {
        try {
            if (CalridorClient.getInstance() == null || CalridorClient.getInstance().getModuleManager() == null) return null;
            calridor.module.Module m = CalridorClient.getInstance().getModuleManager().getModule("Games");
            return m instanceof Games g ? g : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Starting and joining both require the Games module to exist and be enabled, and
     * CloudManager.cosmeticsSync() to return true. Any exception counts as not approved.
     */
    private boolean approved() {
        try {
            Games g = gamesModule();
            return g != null && g.isEnabled() && CloudManager.cosmeticsSync();
        } catch (Throwable ignored) {
            return false;
        }
    }

    private GameType selectedType() {
        return (selected >= 0 && selected < types.size()) ? types.get(selected) : null;
    }

    /**
     * Chooses the pip color by matching displayName exactly.
     */
    private int party(GameType type) {
        if (type.displayName.equals("Catch")) return PARTY[1];
        if (type.displayName.equals("Keep Up")) return PARTY[4];
        return PARTY[3];
    }

    /**
     * Examples: min 2 and max 4 give "2-4 players"; min 1 and max 1 give "1 player".
     */
    private String players(GameType type) {
        String range = type.minPlayers == type.maxPlayers
                ? String.valueOf(type.maxPlayers) : type.minPlayers + "-" + type.maxPlayers;
        return range + (type.maxPlayers == 1 ? " player" : " players");
    }

    /**
     * Checks run in order: a valid selection, approval, then no current local session. The screen
     * closes only if GameEngine.start reports success.
     */
    private void startSelected() {
        GameType type = selectedType();
        if (type == null) return;
        if (!approved()) { ChatUtil.send("\u00a7cEnable the Games module first"); return; }
        if (GameEngine.get().local() != null) { ChatUtil.send("\u00a7cLeave your current game first"); return; }
        if (gamesModule() != null && GameEngine.get().start(type)) method_25419();
    }

    /**
     * Joins the session GameEngine.nearest returns for the selected type, and reports in chat when
     * there is none.
     */
    private void joinSelected() {
        GameType type = selectedType();
        if (type == null) return;
        if (!approved()) { ChatUtil.send("\u00a7cEnable the Games module first"); return; }
        GameSession target = GameEngine.get().nearest(type);
        if (target == null) { ChatUtil.send("\u00a7cNo " + type.displayName + " game nearby."); return; }
        joinSession(target);
    }

    /**
     * Approval is checked again here, because nearby-panel rows call this directly without going
     * through joinSelected.
     */
    private void joinSession(GameSession s) {
        if (!approved()) { ChatUtil.send("\u00a7cEnable the Games module first"); return; }
        if (GameEngine.get().join(s.id)) method_25419();
    }

    /**
     * Scales and rotates about the pivot (cx, cy), offset by the frame's translation; scale is
     * floored at 0.05 so it never collapses. Each push must be paired with pop.
     */
    private void push(class_332 ctx, GuiAnimator.Frame f, float cx, float cy, float deg) {
        ctx.method_51448().pushMatrix();
        ctx.method_51448().translate(cx + f.offsetX(), cy + f.offsetY());
        if (f.scale() != 1f)
            ctx.method_51448().scale(Math.max(0.05f, f.scale()), Math.max(0.05f, f.scale()));
        if (deg != 0f)
            ctx.method_51448().rotate((float) Math.toRadians(deg));
        ctx.method_51448().translate(-cx, -cy);
    }

    private void pop(class_332 ctx) {
        ctx.method_51448().popMatrix();
    }

    /**
     * In classic order, the step is the base plus (index + 1) * 0.25; for example, card 2 gets 0.5
     * + 0.75 = 1.25. Spatial order instead derives the step from the pivot's screen position.
     */
    private float step(float classic, int index, float cx, float cy) {
        return animator.order() == GuiAnimator.Order.SPATIAL
                ? animator.spatialStep(cx, cy, field_22789, field_22790)
                : classic + (index + 1) * ROW_STEP;
    }

    /**
     * Example: card group 1, index 2 gives 131 + 34 + 7 = 172.
     */
    private static int seed(int group, int index) { return group * 131 + index * 17 + 7; }

    private GuiAnimator.Frame frame(float classic, int index,
                                    float cx, float cy, int group, int rowSeed) {
        return animator.frame(step(classic, index, cx, cy), seed(group, rowSeed));
    }

    /**
     * A per-side factor between 0.7 and 1.3 scales the shared tilt, so neighbouring cards lean by
     * slightly different amounts. The result is still capped at ±6 degrees.
     */
    private float tilt(int side) {
        if (tiltAmt == 0f) return 0f;
        int h = (side * 73856093) ^ 0x5f3e;
        float jit = 1f + TILT_VARY * ((Math.abs(h) % 1000) / 500f - 1f);
        return clamp(tiltAmt * jit, -TILT_MAX, TILT_MAX);
    }

    /**
     * Extra clip margin for tilted cards. At the full 6 degrees, half the column width (150) times
     * sin(6°) is about 15.7, rounded up to 16, plus 1 gives 17 pixels.
     */
    private int leanRoom() {
        float deg = Math.min(TILT_MAX, Math.abs(tiltAmt) * 1.3f);
        if (deg <= 0f) return 0;
        return (int) Math.ceil((COL_W / 2.0) * Math.sin(Math.toRadians(deg))) + 1;
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        // After the close animation finishes, the parent screen is shown and nothing more is
        // drawn.
        if (animator.isClosing() && animator.isDone()) { finishClose(); return; }

        long now = System.nanoTime();
        dtSec = lastNanos == 0L ? (1f / 60f) : (now - lastNanos) / 1_000_000_000f;
        lastNanos = now;
        // Capping dt at 0.1 s keeps the tilt easing from jumping after a stall.
        if (dtSec > 0.1f) dtSec = 0.1f;

        ss = (field_22787 != null && field_22787.method_22683() != null)
                ? (float) field_22787.method_22683().method_4495() : 1f;
        // ss is floored at 1 so that device-pixel rounding never shrinks below logical pixels.
        if (ss < 1f) ss = 1f;

        mx = mouseX;
        my = mouseY;
        // All per-frame lists and the hover tip are rebuilt during drawing below, so they must be
        // cleared first.
        hits.clear();
        hoverTip = null;
        nearbyRows.clear();
        boardRows.clear();
        frameApproved = approved();
        inGame = GameEngine.get().local() != null;

        // Layout must run before scrollStep and buildRows, which use feedTop and feedBot.
        // maxScroll is only updated inside feed(), so scrollStep clamps against the previous
        // frame's value.
        layout();
        scrollStep(delta);
        buildRows();

        // The non-clean backdrop has alpha 0xAA (170), scaled by the animator fade so that it
        // fades in and out with the screen.
        int bg = isClean() ? bgMain() : 0xAA05050A;
        ctx.method_25294(0, 0, field_22789, field_22790,
                withAlpha(bg, (int) (((bg >>> 24) & 255) * animator.fade())));

        // Drawing order sets layering: the tooltip is drawn last so it sits over everything. Hit
        // boxes added later also win clicks.
        header(ctx);
        feed(ctx);
        scrollbar(ctx);
        panel(ctx);
        tooltip(ctx);
    }

    /**
     * Example for an 800x500 window with three types: blockW is 492, colX is 154, panelX is 476,
     * wanted is 266, feedH is 266, panelH is 266, headY is 93, feedTop is 141 and feedBot is 407.
     */
    private void layout() {
        int blockW = COL_W + COL_GAP + PANEL_W;
        colX = Math.max(18, (field_22789 - blockW) / 2);
        panelX = colX + COL_W + COL_GAP;
        headX = colX - HEAD_OVER;
        headW = COL_W + HEAD_OVER * 2;
        int wanted = Math.max(1, types.size()) * (CARD_H + CARD_GAP) - CARD_GAP;
        // avail never drops below 140, and the feed is never shorter than one card, so very small
        // windows overflow instead of collapsing.
        int avail = Math.max(PANEL_MIN_H - 10, field_22790 - 72);
        feedH = Math.min(Math.min(FEED_MAX, wanted), avail - HEAD_H - HEAD_GAP);
        feedH = Math.max(CARD_H, feedH);
        panelH = Math.max(feedH, PANEL_MIN_H);
        int blockH = HEAD_H + HEAD_GAP + Math.max(feedH, panelH);
        headY = Math.max(14, (field_22790 - blockH) / 2);
        feedTop = headY + HEAD_H + HEAD_GAP;
        feedBot = feedTop + feedH;
        panelTop = feedTop;
    }

    /**
     * The target is clamped to [-maxScroll, 0]. Then scroll moves a fraction f of the remaining
     * gap, where f is delta*0.6 limited to 0.15..1, and snaps once within half a pixel. With delta
     * 1, scroll goes from 0 toward -100 as 0, then -60.
     */
    private void scrollStep(float delta) {
        if (scrollTarget > 0f) scrollTarget = 0f;
        if (scrollTarget < -maxScroll) scrollTarget = -maxScroll;
        float f = Math.min(1f, Math.max(0.15f, delta * 0.6f));
        scroll += (scrollTarget - scroll) * f;
        if (Math.abs(scroll - scrollTarget) < 0.5f) scroll = scrollTarget;

        // Per-frame scroll movement becomes the tilt target; at 60 fps the tilt covers about 15%
        // of the gap each frame (dt*9).
        float dScroll = scroll - lastScroll;
        lastScroll = scroll;
        float target = clamp(dScroll * TILT_PER_PX, -TILT_MAX, TILT_MAX);
        tiltAmt += (target - tiltAmt) * Math.min(1f, dtSec * TILT_SETTLE);
        if (Math.abs(tiltAmt) < 0.03f) tiltAmt = 0f;
    }

    /**
     * At most three in-range beacons whose sessions exist and are running are listed. Beacons past
     * that limit or out of range are skipped.
     */
    private void buildRows() {
        GameEngine engine = GameEngine.get();
        int shown = 0;
        for (ProximityBeacon beacon : engine.beacons()) {
            if (!beacon.inRange || shown >= 3) continue;
            GameSession session = engine.byId(beacon.gameId);
            if (session == null || !session.running) continue;
            // The distance is the square root of method_5649 at the session origin, or 0 when
            // there is no local player; it is shown truncated to whole meters.
            double dist = (field_22787 != null && field_22787.field_1724 != null)
                    ? Math.sqrt(field_22787.field_1724.method_5649(
                    session.originX, session.originY, session.originZ))
                    : 0d;
            // A row gets a JOIN action only when the session has room and the player is not
            // already in a game. Otherwise the right column shows the distance, and the row cannot
            // be clicked.
            boolean joinable = !session.isFull() && !inGame;
            String right = joinable ? "JOIN" : (int) dist + "m";
            String tip = session.type.displayName + " hosted by "
                    + session.hostName + " \u00B7 " + (int) dist + "m away";
            nearbyRows.add(new Row(session.type.displayName, right,
                    joinable ? () -> joinSession(session) : null, tip, false));
            shown++;
        }

        addBoard(GameLeaderboard.BOARD_KEEPUP, "Keep Up");
        addBoard(GameLeaderboard.BOARD_TENNIS, "Tennis");
    }

    /**
     * Adds a heading row, then at most the first five entries, numbered from 1. Nothing is added
     * for an empty board, so a board with no entries does not appear at all.
     */
    private void addBoard(String mode, String label) {
        List<GameLeaderboard.Row> rows = GameLeaderboard.rows(mode);
        if (rows.isEmpty()) return;
        boardRows.add(new Row(label, "", null, null, true));
        int rank = 1;
        for (GameLeaderboard.Row r : rows) {
            if (rank > 5) break;
            boardRows.add(new Row("  " + rank + ". " + r.name(),
                    String.valueOf(r.total()), null, null, false));
            rank++;
        }
    }

    private void header(class_332 ctx) {
        float cx = headX + headW / 2f;
        float cy = headY + HEAD_H / 2f;
        GuiAnimator.Frame f = frame(S_HEAD, 0, cx, cy, G_HEAD, 0);
        float a = f.alpha();

        // The pill is 24 pixels wider than the "GAMES" text, leaving 12 pixels of padding on each
        // side when the text is centered.
        int pillW = tr().method_1727("GAMES") + 24;
        Box pill = box(headX + HEAD_OVER, headY + (HEAD_H - BOX_H) / 2f,
                pillW, BOX_H, 0f, cx, cy);
        Box closeBtn = box(headX + headW - HEAD_OVER - X_W,
                headY + 6.5f, X_W, 15f, 0f, cx, cy);
        boolean hc = hov(closeBtn);

        push(ctx, f, cx, cy, 0f);
        shell(ctx, headX, headY, headW, HEAD_H, a, false);
        bar(ctx, headX, headY, headW, TOP_BAR, c(ac(), a));
        rect(ctx, pill.x(), pill.y(), pill.w(), pill.h(), c(ac(), a));
        text(ctx, "GAMES", pill.x() + (pill.w() - tr().method_1727("GAMES")) / 2f,
                pill.y() + (pill.h() - 8f) / 2f, ct(TXT_ON_PILL, a));
        button(ctx, closeBtn, "X", hc, a, false);
        pop(ctx);

        // The pill is registered with a null action, so clicking it is consumed but does nothing.
        add(pill, types.size() + (types.size() == 1 ? " game" : " games")
                + " \u00B7 Up/Down select \u00B7 Enter start \u00B7 Space join", null);
        add(closeBtn, "Close", this::method_25419);
    }

    private void feed(class_332 ctx) {
        // With no types, maxScroll is reset so the scrollbar and scroll clamp stay at zero.
        if (types.isEmpty()) { maxScroll = 0f; return; }
        beginClip(ctx);
        float y = feedTop + scroll;
        for (int i = 0; i < types.size(); i++) {
            // Cards more than 60 pixels outside the feed are skipped, while y still advances so
            // later cards keep their positions.
            if (y + CARD_H >= feedTop - 60 && y <= feedBot + 60)
                card(ctx, types.get(i), y, i);
            y += CARD_H + CARD_GAP;
        }
        endClip(ctx);
        int total = types.size() * (CARD_H + CARD_GAP) - CARD_GAP;
        // Example with five types: total is 5*92-10 = 450; in a 280-pixel view, maxScroll is 170.
        maxScroll = Math.max(0f, total - (feedBot - feedTop));
    }

    private void card(class_332 ctx, GameType type, float cy, int index) {
        float cx = colX + COL_W / 2f;
        float rcy = cy + CARD_H / 2f;
        // Index + 2 is used as the tilt side, so each card gets a different jitter.
        float deg = tilt(index + 2);
        // Card and button boxes use the same angle and pivot as the card's transform, so hover and
        // clicks follow the tilted shape.
        Box b = box(colX, cy, COL_W, CARD_H, deg, cx, rcy);
        boolean hv = hov(b);
        boolean sel = index == selected;
        GuiAnimator.Frame f = frame(S_CARDS, index, cx, rcy, G_CARDS, index);
        float a = f.alpha();
        boolean canStart = frameApproved && !inGame;
        // Join is enabled only when GameEngine.nearest finds a session of this type, in addition
        // to the start conditions.
        boolean canJoin = frameApproved && !inGame && GameEngine.get().nearest(type) != null;

        float x = colX + CARD_PAD + LEFT_BAR;
        float ty = cy + CARD_PAD;
        String nm = fit(type.displayName, 200);
        // The name box is at least 104 wide, otherwise the text width plus 20.
        int nw = Math.max(NAME_MIN, tr().method_1727(nm) + 20);
        float by = cy + CARD_H - CARD_PAD - BTN_H;
        Box startBtn = box(x, by, BTN_W, BTN_H, deg, cx, rcy);
        Box joinBtn = box(x + BTN_W + BOX_GAP, by, BTN_W, BTN_H, deg, cx, rcy);
        boolean hs = hov(startBtn) && canStart;
        boolean hj = hov(joinBtn) && canJoin;

        push(ctx, f, cx, rcy, deg);
        shell(ctx, colX, cy, COL_W, CARD_H, a, hv);
        if (sel) border(ctx, colX, cy, COL_W, CARD_H, c(withAlpha(ac(), 190), a));
        vbar(ctx, colX, cy, LEFT_BAR, CARD_H, c(sel || hv ? ac() : withAlpha(ac(), 190), a));
        rect(ctx, x, ty, nw, BOX_H, c(BOX_BG, a));
        border(ctx, x, ty, nw, BOX_H, c(sel || hv ? withAlpha(ac(), 150) : LINE, a));
        text(ctx, nm, x + (nw - tr().method_1727(nm)) / 2f, ty + 4f, ct(sel ? ac() : TXT_MAIN, a));

        float bx = x + nw + BOX_GAP;
        int bw = pipsW() + 12;
        rect(ctx, bx, ty, bw, BOX_H, c(BOX_BG, a));
        border(ctx, bx, ty, bw, BOX_H, c(LINE, a));
        pips(ctx, type, bx + 6, ty + 6, a, party(type));

        String tag = players(type);
        text(ctx, tag, colX + COL_W - CARD_PAD - tr().method_1727(tag), ty + 4f, ct(TXT_FAINT, a));

        float dy = ty + BOX_H + BOX_GAP - 1f;
        // The description is wrapped to 279 pixels (300 - 18 - 3) and at most two lines; the last
        // line is shortened with ".." if needed.
        for (String line : wrap(type.description, (int) (COL_W - CARD_PAD * 2 - LEFT_BAR), DESC_LINES)) {
            text(ctx, line, x, dy, ct(TXT_DIM, a));
            dy += LINE_H;
        }

        button(ctx, startBtn, "START", hs, a, !canStart);
        button(ctx, joinBtn, "JOIN", hj, a, !canJoin);
        pop(ctx);

        // The button hits are added after the card hit, so when both contain the cursor, the
        // reverse scan in method_25402 and the last-wins tooltip pick the button.
        add(b, cardTip(type, canJoin), () -> selected = index);
        add(startBtn, inGame ? "Leave your current game first"
                : !frameApproved ? "Enable the Games module first" : "Start " + type.displayName,
                () -> { selected = index; startSelected(); });
        add(joinBtn, canJoin ? "Join the nearest " + type.displayName
                : "No " + type.displayName + " game nearby",
                () -> { selected = index; joinSelected(); });
    }

    private String cardTip(GameType type, boolean canJoin) {
        if (inGame) return "You are already in a game";
        if (!frameApproved) return "Enable the Games module first";
        return canJoin ? type.displayName + " \u00B7 a game is running nearby"
                : type.displayName + " \u00B7 nothing nearby, start one";
    }

    /**
     * Five 4-pixel pips on a 6-pixel stride end at 4*6 + 4 = 28.
     */
    private int pipsW() {
        return 28;
    }

    private void pips(class_332 ctx, GameType type, float x, float y, float a, int on) {
        // Filled pips equal maxPlayers clamped to 0..5; the rest are drawn faint.
        int p = clampInt(type.maxPlayers, 0, 5);
        for (int i = 0; i < 5; i++)
            rect(ctx, x + i * 6, y, 4f, 4f, c(i < p ? on : withAlpha(TXT_FAINT, 170), a));
    }

    private void panel(class_332 ctx) {
        float x = panelX, y = panelTop, h = panelH;
        float cx = x + PANEL_W / 2f, cy = y + h / 2f;
        GuiAnimator.Frame f = frame(S_PANEL, 0, cx, cy, G_PANEL, 0);
        float a = f.alpha();

        // The REFRESH button is anchored 8 pixels above the panel's bottom, and the records list
        // stops before reaching it.
        float footY = y + h - 8f - BTN_H;
        Box refresh = box(x + 8f, footY, PANEL_W - 16, BTN_H, 0f, cx, cy);
        boolean hr = hov(refresh);

        push(ctx, f, cx, cy, 0f);
        shell(ctx, x, y, PANEL_W, h, a, false);
        bar(ctx, x, y, PANEL_W, TOP_BAR, c(ac(), a));

        float tx = x + CARD_PAD, ty = y + 10f;
        text(ctx, "NEARBY", tx, ty, ct(TXT_FAINT, a));
        ty += 14;

        if (nearbyRows.isEmpty()) {
            text(ctx, "no games in range", tx, ty, ct(TXT_FAINT, a));
            ty += 14;
        } else for (Row row : nearbyRows) {
            Box rowBox = box(x + 4, ty - 2, PANEL_W - 8, 14, 0f, cx, cy);
            boolean hovered = row.action() != null && hov(rowBox);
            if (hovered) rect(ctx, rowBox.x(), rowBox.y(), rowBox.w(), rowBox.h(), c(content(BTN_HOVER), a));
            text(ctx, row.left(), tx, ty, ct(hovered ? TXT_MAIN : TXT_DIM, a));
            text(ctx, row.right(), x + PANEL_W - CARD_PAD - tr().method_1727(row.right()),
                    ty, ct(row.action() == null ? TXT_FAINT : ac(), a));
            if (row.action() != null) add(rowBox, row.tip(), row.action());
            ty += 14;
        }

        ty += 6;
        text(ctx, "RECORDS", tx, ty, ct(TXT_FAINT, a));
        ty += 14;

        if (boardRows.isEmpty()) {
            // With no board rows, the note shows "relay out of date" first, then "cloud offline"
            // if ServerBridge is disconnected, and otherwise "loading...".
            boolean outdated = GameLeaderboard.relayOutdated();
            String note = outdated ? "relay out of date"
                    : (!ServerBridge.isConnected() ? "cloud offline" : "loading...");
            text(ctx, note, tx, ty, ct(outdated ? TXT_DIM : TXT_FAINT, a));
            if (outdated) {
                add(box(tx, ty - 1, PANEL_W - CARD_PAD * 2, LINE_H + 2, 0f, cx, cy),
                        "Records and other players need the cloud relay to be updated", null);
            }
        } else {
            int shown = 0;
            for (Row row : boardRows) {
                // When the next row would come within 6 pixels of the footer, the remaining count
                // is shown instead. That count includes heading rows.
                if (ty + LINE_H > footY - 6) {
                    text(ctx, "+" + (boardRows.size() - shown) + " more", tx, ty, ct(TXT_FAINT, a));
                    break;
                }
                text(ctx, row.left(), tx, ty, ct(row.heading() ? TXT_MAIN : TXT_DIM, a));
                if (!row.right().isEmpty())
                    text(ctx, row.right(), x + PANEL_W - CARD_PAD - tr().method_1727(row.right()), ty, ct(TXT_MAIN, a));
                ty += LINE_H;
                shown++;
            }
        }

        button(ctx, refresh, "REFRESH", hr, a, false);
        pop(ctx);
        // Refresh rechecks the relay state first, then forces all boards to reload.
        add(refresh, "Reload the record boards", () -> {
            GameLeaderboard.recheckIfOutdated();
            GameLeaderboard.requestAll(true);
        });
    }

    private void shell(class_332 ctx, float x, float y, float w, float h, float a, boolean hov) {
        // Four shadow layers, shifted 2 pixels down, with alpha falling from 16 (i=1) to 4 (i=4)
        // as they spread outward.
        for (int i = 4; i >= 1; i--)
            rect(ctx, x - i, y - i + 2, w + i * 2, h + i * 2, c(withAlpha(0, 20 - i * 4), a));
        rect(ctx, x, y, w, h, c(content(hov ? CARD_HOVER : CARD_BG), a));
        border(ctx, x, y, w, h, c(hov ? withAlpha(ac(), 160) : LINE, a));
    }

    private void button(class_332 ctx, Box b, String s, boolean hov, float a, boolean off) {
        rect(ctx, b.x(), b.y(), b.w(), b.h(), c(off ? BTN_OFF : (hov ? BTN_HOVER : BTN_BG), a));
        border(ctx, b.x(), b.y(), b.w(), b.h(), c(off ? LINE : (hov ? withAlpha(ac(), 170) : LINE), a));
        float tx = b.x() + (b.w() - tr().method_1727(s)) / 2f;
        text(ctx, s, tx, b.y() + (b.h() - 8f) / 2f, ct(off ? TXT_FAINT : TXT_MAIN, a));
    }

    /**
     * Example: with viewH 280 and maxScroll 170, the knob is 280*280/450 ≈ 174 tall, and it
     * reaches the bottom when scroll is -170.
     */
    private void scrollbar(class_332 ctx) {
        if (maxScroll <= 0f) return;
        float viewH = feedBot - feedTop;
        float knobH = Math.max(14f, viewH * (viewH / (viewH + maxScroll)));
        float knobY = feedTop + (viewH - knobH) * (-scroll / maxScroll);
        float x = colX + COL_W + 5;
        float a = animator.fade();
        rect(ctx, x, feedTop, 2, viewH, c(withAlpha(0xFFFFFFFF, 14), a));
        rect(ctx, x, knobY, 2, knobH, c(withAlpha(ac(), 180), a));
    }

    private void tooltip(class_332 ctx) {
        // Tooltips are suppressed while the open or close animation runs. The box is kept 4 pixels
        // inside the right edge and at least 4 pixels from the top.
        if (hoverTip == null || hoverTip.isEmpty() || !animator.isDone()) return;
        int w = tr().method_1727(hoverTip) + 8;
        float x = Math.min(mx + 10, field_22789 - w - 4);
        float y = Math.max(4, my - 14);
        rect(ctx, x, y, w, 13, new Color(10, 8, 12, 244).getRGB());
        border(ctx, x, y, w, 13, withAlpha(ac(), 150));
        text(ctx, hoverTip, x + 4, y + 3f, TXT_MAIN);
    }

    /**
     * While no clip is active, these sentinel bounds make every Box pass the vertical clip test.
     */
    private float clipT = -1e9f, clipB = 1e9f;

    /**
     * The clip grows by up to 90 pixels as the fade drops, and by leanRoom for tilt, so animated
     * or leaning cards are not cut off. Boxes made before endClip inherit this band.
     */
    private void beginClip(class_332 ctx) {
        int grow = Math.round((1f - animator.fade()) * 90f);
        int lean = leanRoom();
        clipT = feedTop - grow - lean;
        clipB = feedBot + grow + lean;
        ctx.method_44379(colX - 12 - lean, (int) clipT,
                colX + COL_W + 12 + lean, (int) clipB);
    }

    private void endClip(class_332 ctx) {
        ctx.method_44380();
        clipT = -1e9f;
        clipB = 1e9f;
    }

    /**
     * Boxes take the clip band current at creation, so hit areas built inside beginClip/endClip
     * are limited to the feed.
     */
    private Box box(float x, float y, float w, float h, float deg, float cx, float cy) {
        return new Box(x, y, w, h, deg, cx, cy, clipT, clipB);
    }

    private boolean hov(Box b) { return b.contains(mx, my); }

    /**
     * A hovered box with a tip replaces any earlier tip, so the last box added under the cursor
     * wins.
     */
    private void add(Box b, String tip, Runnable action) {
        hits.add(new Hit(b, tip, action));
        if (tip != null && hov(b)) hoverTip = tip;
    }

    /**
     * Edges are rounded to device pixels, so adjacent fills meet without gaps or overlap at
     * fractional scale factors.
     */
    private void rect(class_332 ctx, float x, float y, float w, float h, int color) {
        if (w <= 0 || h <= 0) return;
        fillDev(ctx, Math.round(x * ss), Math.round(y * ss),
                Math.round((x + w) * ss), Math.round((y + h) * ss), color);
    }

    private void bar(class_332 ctx, float x, float y, float w, float thick, int color) {
        if (w <= 0 || thick <= 0) return;
        int y1 = Math.round(y * ss);
        // Bars are at least one device pixel thick; for example, 2.0 at scale 3 becomes 6 device
        // pixels.
        int y2 = y1 + Math.max(1, Math.round(thick * ss));
        fillDev(ctx, Math.round(x * ss), y1, Math.round((x + w) * ss), y2, color);
    }

    private void vbar(class_332 ctx, float x, float y, float thick, float h, int color) {
        if (h <= 0 || thick <= 0) return;
        int x1 = Math.round(x * ss);
        int x2 = x1 + Math.max(1, Math.round(thick * ss));
        fillDev(ctx, x1, Math.round(y * ss), x2, Math.round((y + h) * ss), color);
    }

    /**
     * The matrix is scaled by 1/ss so that device-pixel coordinates land exactly. Zero-size
     * extents are widened to one pixel.
     */
    private void fillDev(class_332 ctx, int x1, int y1, int x2, int y2, int color) {
        if (x2 <= x1) x2 = x1 + 1;
        if (y2 <= y1) y2 = y1 + 1;
        ctx.method_51448().pushMatrix();
        ctx.method_51448().scale(1f / ss, 1f / ss);
        ctx.method_25294(x1, y1, x2, y2, color);
        ctx.method_51448().popMatrix();
    }

    private void border(class_332 ctx, float x, float y, float w, float h, int color) {
        // 1/ss logical pixels is exactly one device pixel on each edge.
        float px = 1f / ss;
        rect(ctx, x, y, w, px, color);
        rect(ctx, x, y + h - px, w, px, color);
        rect(ctx, x, y, px, h, color);
        rect(ctx, x + w - px, y, px, h, color);
    }

    private void text(class_332 ctx, String s, float x, float y, int color) {
        if (s == null || s.isEmpty()) return;
        ctx.method_25303(tr(), s, Math.round(x), Math.round(y), color);
    }

    /**
     * Example: withAlpha(0xFF9A9AAB, 128) gives 0x809A9AAB. Out-of-range alpha is clamped.
     */
    private static int withAlpha(int color, int alpha) {
        return (color & 0x00FFFFFF) | (Math.max(0, Math.min(255, alpha)) << 24);
    }

    /**
     * Multiplies the existing alpha by mul clamped to 0..1; for example, LINE (alpha 40) at 0.5
     * becomes alpha 20.
     */
    private static int c(int color, float mul) {
        return withAlpha(color, (int) (((color >>> 24) & 255) * clamp(mul, 0f, 1f)));
    }

    /**
     * Like c, but text alpha never drops below 4, even when mul is 0.
     */
    private static int ct(int color, float mul) {
        return withAlpha(color, Math.max(4, (int) (((color >>> 24) & 255) * clamp(mul, 0f, 1f))));
    }

    private static float clamp(float v, float lo, float hi) { return v < lo ? lo : Math.min(v, hi); }
    private static int clampInt(int v, int lo, int hi) { return v < lo ? lo : Math.min(v, hi); }

    /**
     * Greedy wrap by single spaces, skipping empty words. A word too wide for an empty line is
     * truncated alone. When a break would start the last allowed line, all remaining words join
     * the current line and are shortened by fit.
     */
    private List<String> wrap(String text, int maxW, int maxLines) {
        List<String> out = new ArrayList<>();
        if (text == null || text.isEmpty() || maxLines <= 0) return out;
        String[] words = text.split(" ");
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < words.length; i++) {
            String word = words[i];
            if (word.isEmpty()) continue;
            String candidate = (line.length() == 0) ? word : line + " " + word;
            if (tr().method_1727(candidate) <= maxW) {
                line.setLength(0);
                line.append(candidate);
            } else if (line.length() == 0) {
                out.add(fit(word, maxW));
                if (out.size() == maxLines) return out;
            } else {
                if (out.size() == maxLines - 1) {
                    StringBuilder rest = new StringBuilder(line);
                    for (int j = i; j < words.length; j++) rest.append(' ').append(words[j]);
                    out.add(fit(rest.toString(), maxW));
                    return out;
                }
                out.add(line.toString());
                line.setLength(0);
                line.append(word);
            }
        }
        if (line.length() > 0 && out.size() < maxLines) out.add(line.toString());
        return out;
    }

    /**
     * Appends characters while the prefix plus ".." still fits. If even one character does not
     * fit, the result is just "..". Null gives an empty string.
     */
    private String fit(String s, int maxW) {
        if (s == null) return "";
        if (tr().method_1727(s) <= maxW) return s;
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            if (tr().method_1727(out.toString() + s.charAt(i) + "..") > maxW) break;
            out.append(s.charAt(i));
        }
        return out + "..";
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        // Clicks are swallowed while animating, since hit boxes do not include the animator's
        // offset or scale.
        if (animator.isClosing() || !animator.isDone()) return true;
        // Scans hits newest first so later-drawn boxes take priority. Any box containing the point
        // consumes the click, even one without an action.
        for (int i = hits.size() - 1; i >= 0; i--) {
            Hit h = hits.get(i);
            if (!h.box().contains(click.comp_4798(), click.comp_4799())) continue;
            if (h.action() != null) h.action().run();
            return true;
        }
        return super.method_25402(click, doubled);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double amountX, double amountY) {
        // Positive amounts move toward the top (0); the bounds are applied in the next scrollStep.
        scrollTarget += (float) amountY * 24f;
        return true;
    }

    @Override
    public boolean method_25404(class_11908 input) {
        if (animator.isClosing()) return true;
        int key = input.comp_4795();
        // 256 closes, 264 and 265 move the selection forward and back, 257 and 335 start, and 32
        // joins.
        switch (key) {
            case 256 -> { method_25419(); return true; }
            case 264 -> { selected = Math.min(types.size() - 1, selected + 1); ensureVisible(); return true; }
            case 265 -> { selected = Math.max(0, selected - 1); ensureVisible(); return true; }
            case 257, 335 -> { startSelected(); return true; }
            case 32 -> { joinSelected(); return true; }
        }
        return super.method_25404(input);
    }

    /**
     * Only scrollTarget changes, so the feed eases there. Example: with selected 3, viewH 266 and
     * target 0, the card bottom is 276+82 = 358 > 266, giving a target of 266-276-82 = -92.
     */
    private void ensureVisible() {
        float y = selected * (CARD_H + CARD_GAP);
        float viewH = feedBot - feedTop;
        if (y + scrollTarget < 0) scrollTarget = -y;
        else if (y + CARD_H + scrollTarget > viewH) scrollTarget = viewH - y - CARD_H;
    }

    @Override
    public void method_25419() {
        // A second close during the animation, or an animator that does not animate, switches
        // screens at once; otherwise the render loop calls finishClose when the close animation
        // ends.
        if (animator.isClosing() || !animator.animates()) { finishClose(); return; }
        animator.beginClose();
    }

    private void finishClose() {
        // parent is null when the no-argument constructor was used, and is passed on unchanged.
        if (field_22787 != null) field_22787.method_1507(parent);
    }
}
