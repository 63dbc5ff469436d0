/*
 * Draws a three-panel music screen and handles its input: a main column of category cards or track
 * rows, a queue column and a jam column, under a header with transport buttons and a seek bar.
 * Each draw call recomputes the layout, rebuilds the cards and rows from MusicLibrary, redraws
 * everything from MusicPlayer and MusicJam state, and collects a fresh list of Hit rectangles with
 * tooltips and click actions. The mouse handlers act on the hits from the most recent draw. Query,
 * view, scroll, selection and the seek and invite flags persist in fields between draws. Queueing,
 * dropping and jam invites go through methods found by reflection on first use, and their failures
 * are reported in chat.
 */
package calridor.ui.clickgui;

import java.awt.Color;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_156;
import net.minecraft.class_1657;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

import calridor.music.Importer;
import calridor.music.MusicJam;
import calridor.music.MusicLibrary;
import calridor.music.MusicPlayer;
import calridor.music.MusicTrack;
import calridor.ui.NotificationRenderer;
import calridor.util.ChatUtil;

public class MusicScreen extends class_437 {

    /**
     * Fixed widths of the three side-by-side panels and the gap between them; layout centers their
     * 678 px total (330 + 10 + 176 + 10 + 152).
     */
    private static final int COL_W = 330;
    private static final int QUEUE_W = 176;
    private static final int JAM_W = 152;
    private static final int GAP = 10;

    /**
     * Spacing and element sizes in pixels; track rows advance by ROW_H + ROW_GAP = 24 and card
     * rows by CARD_H + CARD_GAP = 112, steps that rebuild and the drawing loops must agree on.
     */
    private static final int PAD = 8;
    private static final int HEAD_H = 32;
    private static final int TOP_BAR = 3;
    private static final int SEARCH_H = 15;
    private static final int CARD_GAP = 8;
    private static final int CARD_COLS = 3;
    private static final int CARD_W = 96;
    private static final int CARD_H = 104;
    private static final int HDR_H = 18;
    private static final int ROW_H = 20;
    private static final int ROW_GAP = 4;
    private static final int ACT_W = 26;
    private static final int BTN_H = 16;
    private static final int LINE_H = 10;
    private static final int SCROLL_W = 8;

    /**
     * Text colors as packed ints, passed unchanged to text().
     */
    private static final int TXT_MAIN = -1250062;
    private static final int TXT_DIM = -6645077;
    private static final int TXT_FAINT = -10526867;
    private static final int TXT_ON_ACCENT = -15265766;

    /**
     * Panel fills come from java.awt.Color, whose getRGB packs alpha into the top byte, so each
     * carries its own translucency.
     */
    private static final int SHELL = new Color(14, 12, 17, 168).getRGB();
    private static final int ROW_BG = new Color(22, 19, 26, 200).getRGB();
    private static final int ROW_HOVER = new Color(36, 30, 42, 200).getRGB();
    private static final int LINE = new Color(255, 255, 255, 36).getRGB();
    private static final int BTN_BG = new Color(34, 28, 38, 200).getRGB();
    private static final int BTN_HOVER = new Color(54, 44, 60, 246).getRGB();

    /**
     * Fixed reds and greens for the leave, decline, invite and accept buttons; these ignore the
     * theme accent.
     */
    private static final int LEAVE_RED = new Color(190, 40, 46).getRGB();
    private static final int LEAVE_RED_HOVER = new Color(222, 58, 64).getRGB();
    private static final int INVITE_GREEN = new Color(34, 178, 68).getRGB();
    private static final int INVITE_GREEN_HOVER = new Color(48, 210, 86).getRGB();
    private static final int WARN_RED = -33934;

    private final class_437 parent;
    /**
     * Search text; character input caps it at 40 chars, and any non-blank value switches the main
     * column from cards to search results.
     */
    private final StringBuilder query = new StringBuilder();
    /**
     * Clickable areas collected during the most recent draw, in draw order; the click handler
     * scans it backwards so the last-drawn area wins.
     */
    private final List<Hit> hits = new ArrayList<>();
    /**
     * Category cards, rebuilt from the library on every draw.
     */
    private final List<Cat> cats = new ArrayList<>();
    /**
     * Header and track rows of the list or search view; stays empty while cards are shown.
     */
    private final List<Row> rows = new ArrayList<>();

    /**
     * BROWSE with no query shows cards; LIST shows the tracks whose main group equals openCat,
     * compared ignoring case.
     */
    private View view = View.BROWSE;
    private String openCat = "";

    /**
     * Panel and list edges set by layout() at the start of each draw; rebuild and the input
     * handlers read the values from the last draw.
     */
    private int colX, queueX, jamX, headY, bodyTop, bodyBot, jamTop;
    private int listTop, listBot, searchY;
    /**
     * Main-list scroll offset in pixels, kept within 0..maxScroll.
     */
    private float scroll, maxScroll;
    /**
     * Index into rows, counting header rows, of the highlighted track.
     */
    private int selected;

    /**
     * Mouse position captured at draw time, used for hover styling and by the seek action, which
     * reads mx rather than the click position.
     */
    private int mx, my;
    private String hoverTip;
    /**
     * Set by a left click on the seek bar when the duration is known and cleared on button
     * release; while set, drag events keep seeking.
     */
    private boolean seeking;
    /**
     * Shows the nearby-player list inside the jam controls; inviteOrHost clears it.
     */
    private boolean inviting;

    /**
     * Reflectively found player and jam methods shared by all instances; bridged makes the search
     * run once, even when nothing matches.
     */
    private static Method enqueueM, dropM, inviteM;
    private static boolean bridged;

    /**
     * A screen with no parent, so closing it passes null to method_1507.
     */
    public MusicScreen() { this(null); }

    public MusicScreen(class_437 parent) {
        super(class_2561.method_43470("Music"));
        this.parent = parent;
    }

    /**
     * Reloads the library each time this hook runs, after the superclass work.
     */
    @Override protected void method_25426() {
        super.method_25426();
        MusicLibrary.get().reload();
    }

    public boolean method_25421() { return false; }

    /**
     * Reads the theme accent on every call, so a theme change shows on the next draw.
     */
    private int ac() { return Theme.current.accent.getRGB(); }

    /**
     * Splits a group label into main category and subgroup at the first separator in the listed
     * order, not the leftmost one: "A: B - C" splits at " - " into "A: B" and "C". A separator at
     * index 0 is not a split, and null or blank input yields "Other" with an empty subgroup.
     */
    private static String[] splitGroup(String group) {
        if (group == null || group.isBlank()) return new String[]{"Other", ""};
        String[] seps = {" - ", " \u2013 ", " \u2014 ", ": "};
        for (String sep : seps) {
            int i = group.indexOf(sep);
            if (i > 0) return new String[]{group.substring(0, i).trim(), group.substring(i + sep.length()).trim()};
        }
        return new String[]{group.trim(), ""};
    }

    /**
     * Maps a category name, ignoring case, to a fixed blurb; unknown names give an empty string,
     * which card() replaces with a song count.
     */
    private static String desc(String cat) {
        return switch (cat.toLowerCase()) {
            case "overworld" -> "Surface ambience, split by biome.";
            case "nether" -> "Everything from the other side.";
            case "end", "the end" -> "Dragon country. Sparse and cold.";
            case "menu", "title" -> "Title screen and loading music.";
            case "credits" -> "The end poem and the roll.";
            case "creative" -> "The calm ones that play while you build.";
            case "discs", "music discs", "records", "record" -> "Jukebox discs, start to finish.";
            case "underwater", "ocean" -> "For the parts you swim through.";
            case "imported", "custom", "local" -> "Whatever you dropped in the folder.";
            default -> "";
        };
    }

    /**
     * Groups tracks by main category in first-seen order through the LinkedHashMaps. Counts
     * include every track, while subgroups are deduplicated and stay empty for tracks whose group
     * has no separator.
     */
    private void buildCats() {
        Map<String, List<String>> subs = new LinkedHashMap<>();
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (MusicTrack t : MusicLibrary.get().tracks()) {
            String[] g = splitGroup(t.group());
            counts.merge(g[0], 1, Integer::sum);
            List<String> list = subs.computeIfAbsent(g[0], k -> new ArrayList<>());
            if (!g[1].isEmpty() && !list.contains(g[1])) list.add(g[1]);
        }
        cats.clear();
        for (Map.Entry<String, Integer> e : counts.entrySet()) {
            cats.add(new Cat(e.getKey(), e.getValue(), subs.getOrDefault(e.getKey(), List.of())));
        }
    }

    /**
     * Case-insensitive substring test over title, group and file name; rebuild passes an already
     * lowercased, trimmed needle.
     */
    private boolean matches(MusicTrack t, String needle) {
        return t.title().toLowerCase().contains(needle)
                || t.group().toLowerCase().contains(needle)
                || t.file().toLowerCase().contains(needle);
    }

    /**
     * Recomputes cards and rows from the library on every draw and clamps scroll to the new
     * content height; card mode only needs the grid height.
     */
    private void rebuild() {
        buildCats();
        rows.clear();
        String needle = query.toString().trim().toLowerCase();
        boolean searching = !needle.isEmpty();
        if (!searching && view == View.BROWSE) {
            // Grid height is card rows of 112 px minus the trailing gap: 7 categories give
            // ceil(7/3) = 3 rows, 3 * 112 - 8 = 328 px.
            float total = (float) Math.ceil(cats.size() / (float) CARD_COLS) * (CARD_H + CARD_GAP) - CARD_GAP;
            clampScroll(total);
            return;
        }
        // Header rows are interleaved with track rows; a header is emitted only when it differs
        // from the previous one, so a group whose tracks are not adjacent in library order gets a
        // header for each run.
        String lastHeader = null;
        for (MusicTrack t : MusicLibrary.get().tracks()) {
            String[] g = splitGroup(t.group());
            if (searching) {
                if (!matches(t, needle)) continue;
            } else if (!g[0].equalsIgnoreCase(openCat)) continue;
            // In a category view the header is the subgroup, or the category when there is none;
            // in search results it joins category and subgroup with " - ", since results mix
            // categories.
            String header = (!searching && !g[1].isEmpty()) ? g[1]
                : (g[1].isEmpty() ? g[0] : g[0] + " - " + g[1]);
            if (!header.equals(lastHeader)) { rows.add(new Row(header, null)); lastHeader = header; }
            rows.add(new Row(null, t));
        }
        // Keeps the selection inside a shrunken row list; an empty list leaves it at 0.
        if (selected >= rows.size()) selected = Math.max(0, rows.size() - 1);
        float total = 0;
        // Header rows add 18 px and track rows 24 px, the same steps trackList uses to place them.
        for (Row r : rows) total += r.track() == null ? HDR_H : (ROW_H + ROW_GAP);
        clampScroll(total);
    }

    /**
     * Max scroll is content height minus viewport height, floored at 0; with a 304 px viewport and
     * 328 px of cards it becomes 24, and any larger scroll is pulled back to it.
     */
    private void clampScroll(float total) {
        maxScroll = Math.max(0, total - (listBot - listTop));
        if (scroll > maxScroll) scroll = maxScroll;
        if (scroll < 0) scroll = 0;
    }

    private boolean searching() { return !query.toString().isBlank(); }

    private boolean showingCards() { return view == View.BROWSE && !searching(); }

    /**
     * Registers a hit and makes its tip the tooltip if the mouse is inside; later hits overwrite
     * earlier tips, matching the click priority.
     */
    private void add(Hit h) {
        if (h == null) return;
        hits.add(h);
        if (h.tip() != null && !h.tip().isEmpty() && h.contains(mx, my)) hoverTip = h.tip();
    }

    /**
     * Trims a hit to the band between listTop and listBot so rows scrolled under the search field
     * or past the bottom cannot be clicked there; strips under 2 px tall are dropped.
     */
    private void addInList(Hit h) {
        if (h == null) return;
        float top = Math.max(h.y(), listTop);
        float bot = Math.min(h.y() + h.h(), listBot);
        if (bot - top < 2) return;
        add(new Hit(h.x(), top, h.w(), bot - top, h.tip(), h.left(), h.right()));
    }

    /**
     * Resets per-draw state first; layout must run before rebuild because clampScroll reads
     * listTop and listBot, and the order of the panel calls fixes hit order for clicks and
     * tooltips.
     */
    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
        mx = mouseX; my = mouseY; hoverTip = null;
        hits.clear();
        layout();
        rebuild();
        g.method_25294(0, 0, field_22789, field_22790, -1442511606);
        header(g);
        mainColumn(g);
        queueColumn(g);
        jamColumn(g);
        // Drawn last so the tooltip sits above every panel.
        tooltip(g);
    }

    /**
     * Centers the 678 px panel row but never left of PAD. Body height is window height minus 98,
     * clamped to 190..340; at a height of 480 that gives 340, headY = (480 - 382) / 2 = 49 and
     * bodyTop = 91. The jam column starts at headY + 14 because the header spans only the first
     * two columns.
     */
    private void layout() {
        int block = COL_W + GAP + QUEUE_W;
        int total = block + GAP + JAM_W;
        colX = Math.max(PAD, (field_22789 - total) / 2);
        queueX = colX + COL_W + GAP;
        jamX = queueX + QUEUE_W + GAP;
        int bodyH = Math.max(190, Math.min(340, field_22790 - 32 - 10 - 56));
        headY = Math.max(12, (field_22790 - (HEAD_H + 10 + bodyH)) / 2);
        bodyTop = headY + HEAD_H + 10;
        bodyBot = bodyTop + bodyH;
        jamTop = headY + 14;
        // Search field and list stack below the accent bar; the list ends 6 px above the body
        // bottom, so a 340 px body gives a 304 px viewport.
        searchY = bodyTop + TOP_BAR + 6;
        listTop = searchY + SEARCH_H + 6;
        listBot = bodyBot - 6;
    }

    /**
     * Draws the header across the main and queue columns: a progress strip that doubles as the
     * seek target, a title pill with the track count, transport buttons, the now-playing field and
     * close.
     */
    private void header(class_332 g) {
        int headW = COL_W + GAP + QUEUE_W;
        MusicPlayer p = MusicPlayer.get();
        MusicTrack cur = p.current();
        shadow(g, colX, headY, headW, HEAD_H);
        rect(g, colX, headY, headW, HEAD_H, SHELL);
        border(g, colX, headY, headW, HEAD_H, LINE);

        // dur is captured when the seek hit is built, so a click only starts a drag if the
        // duration was known at that draw.
        long dur = p.durationMs();
        float pr = clamp(p.progress(), 0, 1);
        rect(g, colX, headY, headW, TOP_BAR, ROW_BG);
        if (pr > 0) rect(g, colX, headY, headW * pr, TOP_BAR, ac());
        String time = fmt(p.positionMs()) + " / " + (dur > 0 ? fmt(dur) : "--:--");
        // The seek hit reaches 2 px above and 3 px below the 3 px bar to be easier to grab.
        add(new Hit(colX, headY - 2, headW, TOP_BAR + 6, time + "  -  drag to seek",
            () -> { seeking = dur > 0; seekTo(mx, headW); }, null));

        float x = colX + PAD;
        // Centers the 18 px buttons in the header area below the top bar: (32 - 3 - 18) / 2 = 5.5
        // px.
        float by = headY + TOP_BAR + (HEAD_H - TOP_BAR - (BTN_H + 2)) / 2f;

        String title = "MUSIC";
        int pillW = field_22793.method_1727(title) + 22;
        rect(g, x, by, pillW, BTN_H + 2, ac());
        text(g, title, x + (pillW - field_22793.method_1727(title)) / 2f, by + 5, TXT_ON_ACCENT);
        int count = MusicLibrary.get().tracks().size();
        // Tooltip-only hit; since clicks stop at the first containing hit, the pill swallows
        // clicks despite having no action.
        add(new Hit(x, by, pillW, BTN_H + 2,
            count + (count == 1 ? " song" : " songs") + (MusicLibrary.get().scanning() ? "  -  scanning" : ""),
            null, null));
        x += pillW + PAD;

        Hit prev = new Hit(x, by, 20, BTN_H + 2, "Previous", p::previous, null);
        iconButton(g, prev, Glyph.PREV); add(prev); x += 24;
        // Left click toggles playback, right click stops it.
        Hit toggle = new Hit(x, by, 20, BTN_H + 2, p.isPlaying() ? "Pause" : "Play", p::toggle, p::stop);
        iconButton(g, toggle, p.isPlaying() ? Glyph.PAUSE : Glyph.PLAY); add(toggle); x += 24;
        Hit next = new Hit(x, by, 20, BTN_H + 2, "Next", p::next, null);
        iconButton(g, next, Glyph.NEXT); add(next);
        x += 28;

        String nowTag = "Playing:";
        int tagW = field_22793.method_1727(nowTag) + 12;
        rect(g, x, by, tagW, BTN_H + 2, ROW_BG);
        border(g, x, by, tagW, BTN_H + 2, LINE);
        text(g, nowTag, x + 6, by + 5, TXT_DIM);
        x += tagW + PAD - 2;

        // Close is pinned to the right edge; the now-playing field fills the space between the tag
        // and it and is drawn only when wider than 40 px.
        float closeX = colX + headW - PAD - (BTN_H + 2);
        float trackW = closeX - 8 - x;
        if (trackW > 40) {
            boolean live = cur != null;
            rect(g, x, by, trackW, BTN_H + 2, live ? ac() : ROW_BG);
            if (!live) border(g, x, by, trackW, BTN_H + 2, LINE);
            String shown = live ? fit(cur.display(), (int) trackW - 12) : "nothing playing";
            int shadowCol = live ? TXT_ON_ACCENT : TXT_FAINT;
            text(g, shown, x + (trackW - field_22793.method_1727(shown)) / 2f, by + 5, shadowCol);
            if (live) add(new Hit(x, by, trackW, BTN_H + 2, cur.display(), null, null));
        }

        Hit close = new Hit(closeX, by, BTN_H + 2, BTN_H + 2, "Close", this::method_25419, null);
        iconButton(g, close, Glyph.CLOSE); add(close);
    }

    /**
     * Converts a pointer x into a fraction of the header width and seeks to that share of the
     * duration: with headW 516, a pointer 258 px right of colX seeks to half the track. Does
     * nothing while the duration is unknown.
     */
    private void seekTo(double pointerX, int headW) {
        MusicPlayer p = MusicPlayer.get();
        long dur = p.durationMs();
        if (dur <= 0) return;
        float f = clamp((float) ((pointerX - colX) / headW), 0, 1);
        p.seek((long) (f * dur));
    }

    /**
     * Draws the main panel, the search row, the cards or the track list, and a scrollbar whenever
     * the content overflows.
     */
    private void mainColumn(class_332 g) {
        int h = bodyBot - bodyTop;
        shadow(g, colX, bodyTop, COL_W, h);
        rect(g, colX, bodyTop, COL_W, h, SHELL);
        border(g, colX, bodyTop, COL_W, h, LINE);
        rect(g, colX, bodyTop, COL_W, TOP_BAR, ac());

        searchRow(g);

        // Cards or rows are drawn between method_44379, given the list rectangle, and
        // method_44380.
        g.method_44379(colX + 1, listTop, colX + COL_W - 1, listBot);
        if (showingCards()) cards(g); else trackList(g);
        g.method_44380();

        // Knob length is the viewport's share of viewport plus overflow, at least 18 px: 304 * 304
        // / 328 ≈ 282 px for 24 px of overflow; its top moves linearly with scroll / maxScroll.
        if (maxScroll > 0) {
            float viewH = listBot - listTop;
            float knob = Math.max(18, viewH * (viewH / (viewH + maxScroll)));
            float knobY = listTop + (viewH - knob) * (scroll / maxScroll);
            float sx = colX + COL_W - 6;
            rect(g, sx, listTop, 2, viewH, 0x1AFFFFFF);
            rect(g, sx, knobY, 2, knob, withAlpha(ac(), 170));
        }
    }

    /**
     * Draws the query field; outside card mode a back button takes the left 24 px, and the shown
     * text is fitted to leave room for the clear button.
     */
    private void searchRow(class_332 g) {
        float x = colX + PAD;
        float w = COL_W - PAD * 2;
        if (!showingCards()) {
            Hit back = new Hit(x, searchY, BTN_H + 4, SEARCH_H, "Back to groups", this::goBack, null);
            iconButton(g, back, Glyph.BACK); add(back);
            x += BTN_H + 8;
            w -= BTN_H + 8;
        }
        boolean typed = query.length() > 0;
        rect(g, x, searchY, w, SEARCH_H, ROW_BG);
        border(g, x, searchY, w, SEARCH_H, typed ? withAlpha(ac(), 150) : LINE);
        String shown = typed ? query.toString() : "search songs or biomes...";
        text(g, fit(shown, (int) w - 22), x + 5, searchY + 4, typed ? TXT_MAIN : TXT_FAINT);
        if (typed) {
            // Clearing resets scroll because the result set changes height.
            Hit clear = new Hit(x + w - (SEARCH_H + 1), searchY, SEARCH_H + 1, SEARCH_H,
                "Clear search", () -> { query.setLength(0); scroll = 0; }, null);
            iconButton(g, clear, Glyph.CLOSE); add(clear);
        }
    }

    /**
     * Returns to the card grid from any list or search state by clearing query, category and
     * scroll together; selected is left for rebuild to clamp.
     */
    private void goBack() { query.setLength(0); view = View.BROWSE; openCat = ""; scroll = 0; }

    /**
     * Places categories in a three-column grid offset by scroll and skips cards lying more than 8
     * px outside the list band.
     */
    private void cards(class_332 g) {
        if (cats.isEmpty()) {
            String empty = MusicLibrary.get().scanning() ? "scanning the library..." : "no music found";
            text(g, empty, colX + PAD, listTop + 6, TXT_FAINT);
            return;
        }
        for (int i = 0; i < cats.size(); i++) {
            int col = i % CARD_COLS;
            int row = i / CARD_COLS;
            float x = colX + PAD + col * (CARD_W + CARD_GAP);
            float y = listTop + row * (CARD_H + CARD_GAP) - scroll;
            if (y + CARD_H < listTop - 8 || y > listBot + 8) continue;
            card(g, cats.get(i), x, y);
        }
    }

    /**
     * Hover tests clamp the vertical range to the list band, so a card partly scrolled out only
     * reacts where it is visible. The OPEN strip is only drawn; the hit added at the end covers
     * the whole card, so a click anywhere on it opens the category.
     */
    private void card(class_332 g, Cat cat, float x, float y) {
        boolean over = mx >= x && mx <= x + CARD_W && my >= Math.max(listTop, y) && my <= Math.min(listBot, y + CARD_H);
        rect(g, x, y, CARD_W, CARD_H, over ? ROW_HOVER : ROW_BG);
        border(g, x, y, CARD_W, CARD_H, over ? withAlpha(ac(), 160) : LINE);
        rect(g, x, y, CARD_W, 2, ac());

        float ty = y + 8;
        String name = fit(cat.name(), CARD_W - 12);
        text(g, name, x + 6, ty, over ? TXT_MAIN : ac());
        ty += 14;

        String blurb = desc(cat.name());
        if (blurb.isEmpty()) blurb = cat.songs() + (cat.songs() == 1 ? " song" : " songs") + " in here.";
        // The blurb wraps to at most three lines of 84 px.
        for (String line : wrap(blurb, CARD_W - 12, 3)) {
            text(g, line, x + 6, ty, TXT_DIM);
            ty += LINE_H;
        }
        ty += 2;
        String tail = cat.subs().isEmpty()
            ? cat.songs() + (cat.songs() == 1 ? " song" : " songs")
            : cat.songs() + " songs \u00b7 " + cat.subs().size() + " groups";
        text(g, fit(tail, CARD_W - 12), x + 6, ty, TXT_FAINT);
        // The first subgroup is shown in lowercase as a hint of the rest.
        if (!cat.subs().isEmpty()) {
            text(g, fit(cat.subs().get(0).toLowerCase() + ", ...", CARD_W - 12),
                x + 6, ty + LINE_H, TXT_FAINT);
        }

        float bw = CARD_W - 12;
        float btnY = y + CARD_H - 16 - 6;
        boolean bover = mx >= x + 6 && mx <= x + 6 + bw && my >= Math.max(listTop, btnY) && my <= Math.min(listBot, btnY + 16);
        rect(g, x + 6, btnY, bw, 16, bover ? lighten(ac(), 0.18f) : ac());
        text(g, "OPEN", x + 6 + (bw - field_22793.method_1727("OPEN")) / 2f, btnY + 4, TXT_ON_ACCENT);

        addInList(new Hit(x, y, CARD_W, CARD_H, "Open " + cat.name(), () -> open(cat.name()), null));
    }

    /**
     * Switches to list view for a category and resets scroll and selection to the top; rebuild
     * fills the rows on the next draw.
     */
    private void open(String cat) {
        openCat = cat;
        view = View.LIST;
        scroll = 0;
        selected = 0;
    }

    /**
     * Walks rows from listTop - scroll, advancing 18 px per header and 24 px per track even for
     * rows it skips, so positions agree with the height rebuild measured; rows are drawn only
     * within one row height of the band.
     */
    private void trackList(class_332 g) {
        if (rows.isEmpty()) {
            String empty = MusicLibrary.get().scanning() ? "scanning the library..." : "nothing matches";
            text(g, empty, colX + PAD, listTop + 6, TXT_FAINT);
            return;
        }
        MusicTrack cur = MusicPlayer.get().current();
        float x = colX + PAD;
        float w = COL_W - PAD * 2 - SCROLL_W;
        float y = listTop - scroll;
        for (int i = 0; i < rows.size(); i++) {
            Row r = rows.get(i);
            if (r.track() == null) {
                if (y + HDR_H > listTop - HDR_H && y < listBot + HDR_H) groupHeader(g, r.header(), x, y, w);
                y += HDR_H;
                continue;
            }
            if (y + ROW_H > listTop - ROW_H && y < listBot + ROW_H) {
                // The playing row is found by comparing track keys, not object identity.
                boolean playing = cur != null && cur.key().equals(r.track().key());
                trackRow(g, r.track(), x, y, w, i, playing);
            }
            y += ROW_H + ROW_GAP;
        }
    }

    private void groupHeader(class_332 g, String label, float x, float y, float w) {
        rect(g, x, y + 1, 3, HDR_H - 4, ac());
        rect(g, x + 6, y + 1, w - 6, HDR_H - 4, ROW_BG);
        border(g, x + 6, y + 1, w - 6, HDR_H - 4, LINE);
        text(g, fit(label, (int) w - 20), x + 12, y + 5, TXT_DIM);
    }

    /**
     * The name area is w - 6 - 60 wide: with w = 306 that is 240 px, followed by two 26 px buttons
     * each preceded by a 4 px gap. index counts header rows, so it can be stored in selected
     * directly.
     */
    private void trackRow(class_332 g, MusicTrack t, float x, float y, float w, int index, boolean playing) {
        float nameW = w - 6 - (ACT_W + 4) * 2;
        boolean over = mx >= x && mx <= x + w && my >= Math.max(listTop, y) && my <= Math.min(listBot, y + ROW_H) && my >= listTop && my <= listBot;
        rect(g, x, y, 3, ROW_H, playing ? ac() : withAlpha(ac(), over ? 200 : 110));
        rect(g, x + 6, y, nameW, ROW_H, playing ? withAlpha(ac(), 48) : (over ? ROW_HOVER : ROW_BG));
        border(g, x + 6, y, nameW, ROW_H,
            playing ? withAlpha(ac(), 170) : (index == selected ? withAlpha(ac(), 110) : LINE));

        String len = t.knownLength() ? t.length() : "--:--";
        int lenW = field_22793.method_1727(len);
        text(g, fit(t.title(), (int) nameW - lenW - 18), x + 12, y + 6, playing ? TXT_MAIN : (over ? TXT_MAIN : TXT_DIM));
        text(g, len, x + 6 + nameW - lenW - 6, y + 6, TXT_FAINT);

        // Name area: left click selects and plays the track, right click enqueues it through the
        // reflective bridge.
        addInList(new Hit(x, y, nameW + 6, ROW_H,
            t.title() + "  -  click to play, right click to queue",
            () -> { selected = index; MusicPlayer.get().play(t); },
            () -> enqueue(t)));

        float bx = x + 6 + nameW + 4;
        Hit queue = new Hit(bx, y + 2, ACT_W, ROW_H - 4, "Add to queue", () -> enqueue(t), null);
        iconButton(g, queue, Glyph.QUEUE); addInList(queue);
        bx += ACT_W + 4;
        Hit play = new Hit(bx, y + 2, ACT_W, ROW_H - 4, playing ? "Playing" : "Play now",
            () -> { selected = index; MusicPlayer.get().play(t); }, null);
        iconButton(g, play, playing ? Glyph.PAUSE : Glyph.PLAY); addInList(play);
    }

    /**
     * Lays the column out from the bottom up: the button strip sits 6 px above the body bottom,
     * the 58 px jam box 6 px above that, and queue rows stop 6 px above the box, with a "+N more"
     * line counting the rows that did not fit.
     */
    private void queueColumn(class_332 g) {
        int h = bodyBot - bodyTop;
        shadow(g, queueX, bodyTop, QUEUE_W, h);
        rect(g, queueX, bodyTop, QUEUE_W, h, SHELL);
        border(g, queueX, bodyTop, QUEUE_W, h, LINE);
        rect(g, queueX, bodyTop, QUEUE_W, TOP_BAR, ac());

        float x = queueX + PAD, w = QUEUE_W - PAD * 2;
        float y = bodyTop + TOP_BAR + 6;

        List<MusicTrack> queue = MusicPlayer.get().queue();
        String head = "QUEUE" + (queue.isEmpty() ? "" : "  " + queue.size());
        rect(g, x, y, w, HDR_H, ROW_BG);
        border(g, x, y, w, HDR_H, LINE);
        text(g, head, x + 7, y + 5, TXT_DIM);
        y += HDR_H + 5;

        float stripY = bodyBot - 6 - BTN_H;
        float jamBoxH = 58;
        float jamBoxY = stripY - 6 - jamBoxH;
        float queueBot = jamBoxY - 6;

        if (queue.isEmpty()) {
            text(g, "empty", x + 7, y + 2, TXT_FAINT);
        } else {
            int shown = 0;
            for (MusicTrack t : queue) {
                if (y + ROW_H > queueBot) {
                    text(g, "+" + (queue.size() - shown) + " more", x + 7, y + 2, TXT_FAINT);
                    break;
                }
                // Queue rows are not part of the scrolled list, so they go through add rather than
                // addInList.
                Hit hit = new Hit(x, y, w, ROW_H, t.title() + "  -  click to play, right click to drop",
                    () -> MusicPlayer.get().play(t), () -> drop(t));
                boolean over = hit.contains(mx, my);
                rect(g, x, y, 3, ROW_H, withAlpha(ac(), over ? 220 : 130));
                rect(g, x + 6, y, w - 6, ROW_H, over ? ROW_HOVER : ROW_BG);
                border(g, x + 6, y, w - 6, ROW_H, over ? withAlpha(ac(), 150) : LINE);
                text(g, fit(t.title(), (int) w - 22), x + 12, y + 6, over ? TXT_MAIN : TXT_DIM);
                add(hit);
                shown++;
                y += ROW_H + ROW_GAP;
            }
        }

        jamReadout(g, x, jamBoxY, w, jamBoxH);

        // Three buttons share the inner width with two 4 px gaps: (160 - 8) / 3 ≈ 50.7 px each.
        float bw = (w - 8) / 3f;
        Hit clear = new Hit(x, stripY, bw, BTN_H, "Empty the queue", () -> MusicPlayer.get().clearQueue(), null);
        textButton(g, clear, "CLEAR"); add(clear);
        Hit folder = new Hit(x + bw + 4, stripY, bw, BTN_H, "Open the import folder", this::openFolder, null);
        textButton(g, folder, "FOLDER"); add(folder);
        Hit rescan = new Hit(x + (bw + 4) * 2, stripY, bw, BTN_H, "Rescan the library", this::rescan, null);
        textButton(g, rescan, "RESCAN"); add(rescan);
    }

    /**
     * Summarizes the jam inside the queue column; an outdated relay overrides every other state,
     * then hosting, then listening.
     */
    private void jamReadout(class_332 g, float x, float y, float w, float h) {
        MusicJam jam = MusicJam.get();
        rect(g, x, y, w, h, ROW_BG);
        border(g, x, y, w, h, LINE);
        rect(g, x, y, 3, h, withAlpha(ac(), 130));
        text(g, "JAM", x + 8, y + 5, TXT_FAINT);
        String state = jam.relayOutdated() ? "out of date"
            : jam.hosting() ? "hosting" : jam.active() ? "listening" : "not in one";
        text(g, state, x + w - field_22793.method_1727(state) - 6, y + 5,
            jam.relayOutdated() ? WARN_RED : TXT_FAINT);
        float ty = y + LINE_H + 8;
        if (jam.relayOutdated()) {
            for (String line : wrap("Jams need a newer relay build.", (int) w - 14, 2)) {
                text(g, line, x + 8, ty, TXT_DIM);
                ty += LINE_H;
            }
            return;
        }
        if (jam.active()) {
            String who = jam.hosting() ? "you are hosting" : "with " + jam.hostName();
            text(g, fit(who, (int) w - 14), x + 8, ty, TXT_MAIN);
            int members = jam.members().size();
            text(g, members + (members == 1 ? " listener" : " listeners"), x + 8, ty + LINE_H, TXT_FAINT);
        } else {
            for (String line : wrap("Invite someone from the panel on the right.", (int) w - 14, 3)) {
                text(g, line, x + 8, ty, TXT_FAINT);
                ty += LINE_H;
            }
        }
    }

    /**
     * Chooses one body: a pending invite wins over the active-jam controls, which win over the
     * start panel, and the accent bar turns green while an invite is pending. This column starts
     * at jamTop, level with the header.
     */
    private void jamColumn(class_332 g) {
        MusicJam jam = MusicJam.get();
        String inviter = jam.pendingInviteFrom();
        // Any non-empty inviter name counts as a pending invite.
        boolean invited = !inviter.isEmpty();
        int h = bodyBot - jamTop;
        shadow(g, jamX, jamTop, JAM_W, h);
        rect(g, jamX, jamTop, JAM_W, h, SHELL);
        border(g, jamX, jamTop, JAM_W, h, LINE);
        rect(g, jamX, jamTop, JAM_W, TOP_BAR, invited ? INVITE_GREEN : ac());

        float x = jamX + PAD, w = JAM_W - PAD * 2;
        float y = jamTop + TOP_BAR + 7;

        String title = invited ? "JAM INVITES" : (jam.active() ? "JAM CONTROLS" : "JAM");
        rect(g, x, y, w, HDR_H, invited ? INVITE_GREEN : ac());
        text(g, title, x + (w - field_22793.method_1727(title)) / 2f, y + 5, TXT_ON_ACCENT);
        y += HDR_H + 7;

        if (invited) { y = inviteRow(g, inviter, x, y, w); return; }
        if (jam.active()) { jamControls(g, jam, x, y, w); return; }
        startPanel(g, jam, x, y, w);
    }

    /**
     * Draws the inviter's name and the accept and decline buttons, and returns the y below them.
     */
    private float inviteRow(class_332 g, String inviter, float x, float y, float w) {
        rect(g, x, y, 3, ROW_H, INVITE_GREEN);
        rect(g, x + 6, y, w - 6, ROW_H, ROW_BG);
        border(g, x + 6, y, w - 6, ROW_H, LINE);
        text(g, fit(inviter, (int) w - 20), x + 12, y + 6, TXT_MAIN);
        y += ROW_H + 6;
        text(g, "wants to listen with you", x + 2, y, TXT_FAINT);
        y += LINE_H + 6;
        Hit accept = new Hit(x, y, w, BTN_H, "Listen with " + inviter, MusicJam.get()::accept, null);
        fillButton(g, accept, "ACCEPT", INVITE_GREEN, INVITE_GREEN_HOVER); add(accept);
        y += BTN_H + 5;
        Hit decline = new Hit(x, y, w, BTN_H, "Decline", MusicJam.get()::decline, null);
        fillButton(g, decline, "DECLINE", LEAVE_RED, LEAVE_RED_HOVER); add(decline);
        return y + BTN_H + 5;
    }

    /**
     * Leave ends the jam or quits it depending on hosting. INVITE toggles inviting, which swaps
     * the listener summary for up to five nearby players.
     */
    private void jamControls(class_332 g, MusicJam jam, float x, float y, float w) {
        Hit leave = new Hit(x, y, w, BTN_H, jam.hosting() ? "End the jam for everyone" : "Stop listening",
            jam::leave, null);
        fillButton(g, leave, jam.hosting() ? "END JAM" : "LEAVE", LEAVE_RED, LEAVE_RED_HOVER);
        add(leave);
        y += BTN_H + 5;
        Hit invite = new Hit(x, y, w, BTN_H, "Invite someone nearby", () -> inviting = !inviting, null);
        fillButton(g, invite, "INVITE", INVITE_GREEN, INVITE_GREEN_HOVER);
        add(invite);
        y += BTN_H + 8;
        if (inviting) {
            y = nearbyList(g, x, y, w, 5);
            return;
        }
        int members = jam.members().size();
        text(g, members + (members == 1 ? " listener" : " listeners"), x + 2, y, TXT_FAINT);
        y += LINE_H + 4;
        text(g, jam.hosting() ? "you are hosting" : "with " + fit(jam.hostName(), (int) w - 30), x + 2, y, TXT_DIM);
    }

    /**
     * Without a jam, lists up to six nearby players to start one with, unless the relay is
     * outdated, in which case only a warning is drawn.
     */
    private void startPanel(class_332 g, MusicJam jam, float x, float y, float w) {
        if (jam.relayOutdated()) {
            for (String line : wrap("Jams need a newer relay build.", (int) w - 4, 3)) {
                text(g, line, x + 2, y, TXT_DIM);
                y += LINE_H;
            }
            return;
        }
        text(g, "listen together", x + 2, y, TXT_FAINT);
        y += LINE_H + 6;
        y = nearbyList(g, x, y, w, 6);
        y += 4;
        text(g, ".music jam <name>", x + 2, y, TXT_FAINT);
    }

    /**
     * Draws one clickable row per nearby name and returns the y after the last; clicks go to
     * inviteOrHost.
     */
    private float nearbyList(class_332 g, float x, float y, float w, int limit) {
        List<String> near = nearbyPlayers(limit);
        if (near.isEmpty()) {
            text(g, "nobody nearby", x + 2, y, TXT_DIM);
            return y + LINE_H + 4;
        }
        for (String name : near) {
            Hit hit = new Hit(x, y, w, ROW_H - 2, "Listen together with " + name,
                () -> inviteOrHost(name), null);
            boolean over = hit.contains(mx, my);
            rect(g, x, y, 3, ROW_H - 2, withAlpha(INVITE_GREEN, over ? 230 : 120));
            rect(g, x + 6, y, w - 6, ROW_H - 2, over ? ROW_HOVER : ROW_BG);
            border(g, x + 6, y, w - 6, ROW_H - 2, over ? withAlpha(INVITE_GREEN, 160) : LINE);
            text(g, fit(name, (int) w - 20), x + 12, y + 5, over ? TXT_MAIN : TXT_DIM);
            add(hit);
            y += ROW_H + 2;
        }
        return y;
    }

    /**
     * Returns at most limit names from field_1687's player list, excluding field_1724 by reference
     * and sorted ascending by method_5739 measured from field_1724; if any of the three references
     * is null the list is empty.
     */
    private List<String> nearbyPlayers(int limit) {
        List<String> names = new ArrayList<>();
        if (field_22787 == null || field_22787.field_1687 == null || field_22787.field_1724 == null) return names;
        List<class_1657> players = new ArrayList<>(field_22787.field_1687.method_18456());
        players.removeIf(p -> p == field_22787.field_1724);
        players.sort(Comparator.comparingDouble(p -> field_22787.field_1724.method_5739(p)));
        for (class_1657 p : players) {
            if (names.size() >= limit) break;
            names.add(p.method_5477().getString());
        }
        return names;
    }

    private enum Glyph { PLAY, PAUSE, PREV, NEXT, QUEUE, CLOSE, BACK }

    /**
     * Draws each glyph from small rectangles around the center (cx, cy).
     */
    private void icon(class_332 g, Glyph glyph, float cx, float cy, int color) {
        switch (glyph) {
            case PLAY -> triangle(g, cx - 2, cy - 4, 1, color);
            case PAUSE -> {
                rect(g, cx - 3, cy - 4, 2, 9, color);
                rect(g, cx + 1, cy - 4, 2, 9, color);
            }
            case PREV -> {
                rect(g, cx - 4, cy - 4, 2, 9, color);
                triangle(g, cx + 3, cy - 4, -1, color);
            }
            case NEXT -> {
                triangle(g, cx - 4, cy - 4, 1, color);
                rect(g, cx + 2, cy - 4, 2, 9, color);
            }
            case QUEUE -> {
                rect(g, cx - 5, cy - 4, 7, 1, color);
                rect(g, cx - 5, cy - 1, 7, 1, color);
                rect(g, cx - 5, cy + 2, 4, 1, color);
                rect(g, cx + 2, cy, 5, 1, color);
                rect(g, cx + 4, cy - 2, 1, 5, color);
            }
            // Two 7-pixel diagonals crossing at the center.
            case CLOSE -> {
                for (int i = 0; i < 7; i++) {
                    rect(g, cx - 3 + i, cy - 3 + i, 1, 1, color);
                    rect(g, cx + 3 - i, cy - 3 + i, 1, 1, color);
                }
            }
            case BACK -> triangle(g, cx + 2, cy - 4, -1, color);
        }
    }

    /**
     * Builds a 9 px tall triangle from 5 columns of heights 9, 7, 5, 3 and 1, each one px lower
     * and one px further along dir, so dir 1 points right and -1 points left.
     */
    private void triangle(class_332 g, float x, float y, int dir, int color) {
        for (int i = 0; i < 5; i++) rect(g, x + dir * i, y + i, 1, 9 - i * 2, color);
    }

    /**
     * Hover state is read from the hit's own rectangle, so the drawn button and the clickable area
     * always match.
     */
    private void iconButton(class_332 g, Hit h, Glyph glyph) {
        boolean over = h.contains(mx, my);
        rect(g, h.x(), h.y(), h.w(), h.h(), over ? BTN_HOVER : BTN_BG);
        border(g, h.x(), h.y(), h.w(), h.h(), over ? withAlpha(ac(), 180) : LINE);
        icon(g, glyph, h.x() + h.w() / 2f, h.y() + h.h() / 2f, over ? TXT_MAIN : TXT_DIM);
    }

    private void textButton(class_332 g, Hit h, String label) {
        boolean over = h.contains(mx, my);
        rect(g, h.x(), h.y(), h.w(), h.h(), over ? BTN_HOVER : BTN_BG);
        border(g, h.x(), h.y(), h.w(), h.h(), over ? withAlpha(ac(), 180) : LINE);
        String shown = fit(label, (int) h.w() - 6);
        text(g, shown, h.x() + (h.w() - field_22793.method_1727(shown)) / 2f, h.y() + (h.h() - 8) / 2f,
            over ? TXT_MAIN : TXT_DIM);
    }

    /**
     * Uses the caller's colors instead of the accent, with a border 40 % closer to white at alpha
     * 200.
     */
    private void fillButton(class_332 g, Hit h, String label, int base, int hover) {
        boolean over = h.contains(mx, my);
        rect(g, h.x(), h.y(), h.w(), h.h(), over ? hover : base);
        border(g, h.x(), h.y(), h.w(), h.h(), withAlpha(lighten(base, .4f), 200));
        text(g, label, h.x() + (h.w() - field_22793.method_1727(label)) / 2f, h.y() + (h.h() - 8) / 2f, 0xFFFFFFFF);
    }

    /**
     * Places the tooltip 10 px right of and 14 px above the pointer, pulled left to stay 4 px from
     * the right edge and kept at least 4 px from the top.
     */
    private void tooltip(class_332 g) {
        if (hoverTip == null || hoverTip.isEmpty()) return;
        int w = field_22793.method_1727(hoverTip) + 8;
        float x = Math.min(mx + 10, field_22789 - w - 4);
        float y = Math.max(4, my - 14);
        rect(g, x, y, w, 13, new Color(10, 8, 12, 244).getRGB());
        border(g, x, y, w, 13, withAlpha(ac(), 150));
        text(g, hoverTip, x + 4, y + 3, TXT_MAIN);
    }

    // Resolves the optional queue and invite methods by name on first use.
    private static void bridge() {
        if (bridged) return;
        // The flag is set before scanning, so an unsuccessful search is not repeated on later
        // clicks.
        bridged = true;
        for (Method m : MusicPlayer.class.getMethods()) {
            // Candidates take exactly one parameter that can accept a MusicTrack; for each role
            // the first public method whose lowercase name is listed is kept.
            if (m.getParameterCount() != 1 || !m.getParameterTypes()[0].isAssignableFrom(MusicTrack.class)) continue;
            String n = m.getName().toLowerCase();
            if (enqueueM == null && (n.equals("enqueue") || n.equals("queue") || n.equals("addtoqueue") || n.equals("add"))) enqueueM = m;
            if (dropM == null && (n.equals("dequeue") || n.equals("removefromqueue") || n.equals("unqueue")
                || n.equals("remove") || n.equals("drop"))) dropM = m;
        }
        for (Method m : MusicJam.class.getMethods()) {
            // Invite candidates must take exactly one String.
            if (m.getParameterCount() != 1 || m.getParameterTypes()[0] != String.class) continue;
            String n = m.getName().toLowerCase();
            if (inviteM == null && (n.equals("invite") || n.equals("invitetojam") || n.equals("ask"))) inviteM = m;
        }
    }

    /**
     * Adds a track through the resolved method; with none found, or when the call throws, the user
     * gets a chat message instead of an exception.
     */
    private void enqueue(MusicTrack track) {
        bridge();
        if (enqueueM == null) { chat("\u00A7cMusicPlayer needs enqueue(MusicTrack) before the queue button works"); return; }
        try { enqueueM.invoke(MusicPlayer.get(), track); }
        catch (Throwable t) { chat("\u00A7cCould not queue that: " + t.getMessage()); }
    }

    /**
     * Same pattern as enqueue, using the removal method found by bridge().
     */
    private void drop(MusicTrack track) {
        bridge();
        if (dropM == null) { chat("\u00A7cMusicPlayer needs removeFromQueue(MusicTrack) before this works"); return; }
        try { dropM.invoke(MusicPlayer.get(), track); }
        catch (Throwable t) { chat("\u00A7cCould not drop that: " + t.getMessage()); }
    }

    /**
     * Closes the nearby picker, then invites into the active jam when an invite method exists;
     * otherwise, including an active jam with no such method, it asks MusicJam to host with that
     * player and reports a null result in chat.
     */
    private void inviteOrHost(String name) {
        MusicJam jam = MusicJam.get();
        inviting = false;
        bridge();
        if (jam.active() && inviteM != null) {
            try { inviteM.invoke(jam, name); } catch (Throwable t) { chat("\u00A7cCould not invite " + name + ": " + t.getMessage()); }
            return;
        }
        if (jam.host(name) == null) chat("\u00A7cCould not start a jam with " + name);
    }

    /**
     * Hands the library directory to method_60932; any failure is shown in chat instead of
     * propagating.
     */
    private void openFolder() {
        try { class_156.method_668().method_60932(MusicLibrary.get().dir()); }
        catch (Throwable t) { chat("\u00A7cCould not open the music folder: " + t.getMessage()); }
    }

    /**
     * Starts a library reload and shows an info notification.
     */
    private void rescan() {
        MusicLibrary.get().reload();
        NotificationRenderer.push("Music", "Rescanning the library", NotificationRenderer.Type.INFO);
    }

    private static void chat(String message) { ChatUtil.send(message); }

    /** Files dropped on the window go into the library. */
    @Override
    public void method_29638(List<Path> paths) {
        // Each path is submitted separately; the callback reports success with the imported file
        // name, or failure with the result's detail.
        for (Path p : paths) Importer.get().submit(p, r -> chat(r.ok() ? "\u00A7aImported " + r.file().getFileName()
                : "\u00A7cCould not import " + p.getFileName() + ": " + r.detail()));
    }

    /**
     * Scans hits newest first so the last-drawn area handles the click. A containing hit consumes
     * the click even when it has no action for that button, which is how tooltip-only areas block
     * what lies beneath; button value 1 picks the right action.
     */
    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        boolean right = click.method_74245() == 1;
        for (int i = hits.size() - 1; i >= 0; i--) {
            Hit h = hits.get(i);
            if (!h.contains(click.comp_4798(), click.comp_4799())) continue;
            Runnable action = right ? h.right() : h.left();
            if (action != null) action.run();
            return true;
        }
        return super.method_25402(click, doubled);
    }

    /**
     * While a seek drag is active, each drag event seeks to the pointer x across the full 516 px
     * header width.
     */
    @Override
    public boolean method_25403(class_11909 click, double dx, double dy) {
        if (seeking) { seekTo(click.comp_4798(), COL_W + GAP + QUEUE_W); return true; }
        return super.method_25403(click, dx, dy);
    }

    /**
     * Releasing any button ends a seek drag.
     */
    @Override
    public boolean method_25406(class_11909 click) {
        seeking = false;
        return super.method_25406(click);
    }

    /**
     * Scrolls the main list 26 px per unit of vertical movement, only with the pointer inside the
     * list band; elsewhere the event goes to the superclass.
     */
    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) {
        boolean inList = mouseX >= colX && mouseX <= colX + COL_W && mouseY >= listTop && mouseY <= listBot;
        if (inList) { scroll = clamp(scroll - (float) vertical * 26, 0, maxScroll); return true; }
        return super.method_25401(mouseX, mouseY, horizontal, vertical);
    }

    /**
     * Appends code points of at least 32, other than 127, while the query is under 40 chars, and
     * resets scroll; the event is always reported as handled.
     */
    @Override
    public boolean method_25400(class_11905 input) {
        int cp = input.comp_4793();
        if (cp >= 32 && cp != 127 && query.length() < 40) {
            query.appendCodePoint(cp);
            scroll = 0;
        }
        return true;
    }

    /**
     * Code 256 backs out one level: it clears a query first, then leaves list view, and only then
     * closes. 257 and 335 play the selected row if it is a track, 263 and 262 seek 10 s back
     * (floored at 0) or forward, 264 and 265 move the selection and 259 deletes the last query
     * char. Unlisted codes go to the superclass.
     */
    @Override
    public boolean method_25404(class_11908 input) {
        MusicPlayer p = MusicPlayer.get();
        switch (input.comp_4795()) {
            case 256 -> {
                if (query.length() > 0) { query.setLength(0); scroll = 0; }
                else if (view == View.LIST) goBack();
                else method_25419();
            }
            case 257, 335 -> { if (selected >= 0 && selected < rows.size() && rows.get(selected).track() != null) p.play(rows.get(selected).track()); }
            // Code 32 toggles playback only while the query is blank.
            case 32 -> { if (!searching()) p.toggle(); }
            case 263 -> p.seek(Math.max(0, p.positionMs() - 10000));
            case 262 -> p.seek(p.positionMs() + 10000);
            case 264 -> moveSelection(1);
            case 265 -> moveSelection(-1);
            case 259 -> { if (query.length() > 0) query.setLength(query.length() - 1); scroll = 0; }
            default -> { return super.method_25404(input); }
        }
        return true;
    }

    /**
     * Steps from selected in the given direction, skipping header rows, and stops without wrapping
     * at either end; the guard caps the loop at rows.size() steps.
     */
    private void moveSelection(int step) {
        if (rows.isEmpty()) return;
        int i = selected;
        for (int guard = 0; guard < rows.size(); guard++) {
            i += step;
            if (i < 0 || i >= rows.size()) return;
            if (rows.get(i).track() != null) { selected = i; return; }
        }
    }

    /**
     * Passes the parent screen to method_1507; it is null when the no-argument constructor was
     * used.
     */
    @Override
    public void method_25419() {
        if (field_22787 != null) field_22787.method_1507(parent);
    }

    /**
     * Rounds both corners rather than the size, so float rectangles that share an edge round it to
     * the same pixel; non-positive sizes draw nothing.
     */
    private void rect(class_332 g, float x, float y, float w, float h, int color) {
        if (w <= 0 || h <= 0) return;
        g.method_25294(Math.round(x), Math.round(y), Math.round(x + w), Math.round(y + h), color);
    }

    /**
     * Four 1 px edges drawn inside the rectangle's bounds.
     */
    private void border(class_332 g, float x, float y, float w, float h, int color) {
        rect(g, x, y, w, 1, color);
        rect(g, x, y + h - 1, w, 1, color);
        rect(g, x, y, 1, h, color);
        rect(g, x + w - 1, y, 1, h, color);
    }

    /**
     * Four rectangles widened by 4 down to 1 px and shifted 2 px down, with alpha 4, 8, 12 and 16
     * from outermost to innermost, so the layers stack darker toward the panel.
     */
    private void shadow(class_332 g, float x, float y, float w, float h) {
        for (int i = 4; i >= 1; i--) rect(g, x - i, y - i + 2, w + i * 2, h + i * 2, withAlpha(0x000000, 20 - i * 4));
    }

    private void text(class_332 g, String s, float x, float y, int color) {
        if (s == null || s.isEmpty()) return;
        g.method_25303(field_22793, s, Math.round(x), Math.round(y), color);
    }

    /**
     * Replaces the top byte with alpha clamped to 0..255.
     */
    private static int withAlpha(int color, int alpha) {
        return (color & 0x00FFFFFF) | (Math.max(0, Math.min(255, alpha)) << 24);
    }

    /**
     * Moves each color channel toward 255 by the given fraction and keeps alpha: red 100 at 0.4
     * becomes 100 + 155 * 0.4 = 162.
     */
    private static int lighten(int color, float amount) {
        int a = color >>> 24 & 0xFF;
        int r = color >> 16 & 0xFF;
        int gg = color >> 8 & 0xFF;
        int b = color & 0xFF;
        r = (int) (r + (255 - r) * amount);
        gg = (int) (gg + (255 - gg) * amount);
        b = (int) (b + (255 - b) * amount);
        return a << 24 | r << 16 | gg << 8 | b;
    }

    /**
     * Returns lo for values below it, otherwise the smaller of v and hi.
     */
    private static float clamp(float v, float lo, float hi) { return v < lo ? lo : Math.min(v, hi); }

    /**
     * Returns s unchanged if it fits, else the longest prefix whose width with ".." appended fits,
     * followed by ".."; if not even one char fits, only ".." is returned, and null becomes empty.
     */
    private String fit(String s, int maxWidth) {
        if (s == null) return "";
        if (field_22793.method_1727(s) <= maxWidth) return s;
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            if (field_22793.method_1727(out.toString() + s.charAt(i) + "..") > maxWidth) break;
            out.append(s.charAt(i));
        }
        return out + "..";
    }

    /**
     * Greedy word wrap on single spaces, returning at most maxLines lines. A word wider than
     * maxWidth stays whole on its own line; only the last line goes through fit, so earlier lines
     * can still be wider than maxWidth.
     */
    private List<String> wrap(String s, int maxWidth, int maxLines) {
        List<String> out = new ArrayList<>();
        if (s == null || s.isEmpty()) return out;
        StringBuilder line = new StringBuilder();
        for (String word : s.split(" ")) {
            if (word.isEmpty()) continue;
            String candidate = line.length() == 0 ? word : line + " " + word;
            if (field_22793.method_1727(candidate) <= maxWidth) {
                line.setLength(0);
                line.append(candidate);
            } else {
                if (line.length() > 0) {
                    out.add(line.toString());
                    line.setLength(0);
                    if (out.size() >= maxLines) return out;
                }
                line.append(word);
            }
        }
        if (line.length() > 0 && out.size() < maxLines) out.add(fit(line.toString(), maxWidth));
        return out;
    }

    /**
     * Formats milliseconds as minutes and two-digit seconds with no hours field: 125000 gives
     * 2:05, 3725000 gives 62:05 and negatives give 0:00.
     */
    private static String fmt(long ms) {
        long total = Math.max(0, ms) / 1000;
        return String.format("%d:%02d", total / 60, total % 60);
    }

    private enum View { BROWSE, LIST }

    /**
     * A screen rectangle with a tooltip and optional left and right click actions; contains
     * includes all four edges.
     */
    private record Hit(float x, float y, float w, float h, String tip, Runnable left, Runnable right) {
        boolean contains(double px, double py) { return px >= x && px <= x + w && py >= y && py <= y + h; }
    }

    /**
     * Card data: category name, its track count and its distinct subgroups.
     */
    private record Cat(String name, int songs, List<String> subs) {}

    /**
     * Either a header row, with track null, or a track row, with header null.
     */
    private record Row(String header, MusicTrack track) {}
}
