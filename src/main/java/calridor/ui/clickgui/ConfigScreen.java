/*
 * Draws a centred config browser panel and maps mouse, scroll and key input onto the same
 * geometry. The panel has a section sidebar, a scrolling list of config names, and Save/New
 * buttons for user configs. Each render recomputes panel, list and button coordinates into fields,
 * and the click handler reads those fields, so clicks always match the last frame drawn. Every
 * element is drawn inside its own animator frame, pushed and popped around it, and the c/ct tint
 * helpers read that frame's fade. While the open or close animation runs, hover, clicks and
 * scrolling are suppressed. A finished close auto-saves and shows the parent screen.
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

import org.lwjgl.glfw.GLFW;

import calridor.CalridorClient;
import calridor.config.ConfigManager;
import calridor.module.ModuleManager;
import calridor.module.Setting;

/**
 * Config browser: section sidebar on the left, config list with save/new
 * controls on the right, themed header across the top.
 */
public class ConfigScreen extends class_437 {

    /**
     * Screen handed back to the client by finishClose once closing completes.
     */
    private final class_437 parent;

    // base geometry
    private static final int SIDEBAR_W = 90;
    /**
     * The main frame pivots at panelX + 160f, which is half of this width, so changing one needs
     * the other changed too.
     */
    private static final int PANEL_W   = 320;
    /**
     * Sidebar, list and the click handler's sidebar rows all start below this strip.
     */
    private static final int HEAD_H    = 18;   // header strip height
    private static final int CAT_H     = 20;
    private static final int ROW_H     = 22;
    /**
     * The user footer reserves (BTN_H + 6) * 2 = 48 px below the list for the Save and New
     * buttons.
     */
    private static final int BTN_H     = 18;

    // colours — dark, clean (tinted rgba so users' opacity settings apply)
    private static final int BG         = 0x88000000;
    private static final int MAIN_BG    = new Color(14, 14, 22, 245).getRGB();
    private static final int ITEM_BG    = new Color(22, 22, 34, 240).getRGB();
    private static final int ITEM_HOVER = new Color(42, 42, 56, 235).getRGB();
    private static final int ITEM_SEL   = new Color(30, 50, 30, 220).getRGB();
    private static final int BTN_BG     = new Color(40, 40, 50, 255).getRGB();
    private static final int BTN_DANGER = new Color(60, 40, 40, 255).getRGB();

    /**
     * Opaque text colours; ct() may still lower their alpha while a frame is fading.
     */
    private static final int TXT_MAIN = 0xFFEEEEEE, TXT_DIM = 0xFF999999, TXT_GOOD = 0xFF55FF55, TXT_GOLD = 0xFFFFCC44;

    // sections
    private static final String[] SECTIONS = { "Configs", "Official" };
    /**
     * Always one of SECTIONS. entries() and the "official" checks compare against the literal
     * "Official", so renaming a section means updating those strings as well.
     */
    private String section = "Configs";

    // animation stage bases; elements within a stage stagger by ROW_STEP
    private static final float S_MAIN = 0.0f, S_SIDE = 0.6f, S_LIST = 0.9f, S_ROWS = 1.2f, S_FOOT = 1.5f;
    /**
     * In stage order, element i of a stage gets base + (i + 1) * 0.3. Row 0 of S_ROWS gets 1.5 and
     * row 2 gets 2.1. Stage-wide elements pass i = -1 and get the base itself.
     */
    private static final float ROW_STEP = 0.3f;

    /**
     * Single source for the open/close state; hover suppression, input gating and every element
     * frame read from it.
     */
    private final GuiAnimator animator = new GuiAnimator();

    // geometry, cached each frame so inputs match the rendering
    private int panelX, panelY, panelH;
    /**
     * Written during render and read by the click handler, so a click arriving before the first
     * render sees zeros.
     */
    private int listX, listY, listW, listBot, btnX, btnW, saveY, newY;
    /**
     * Zero or negative; rows shift up by this amount. renderList clamps it to -maxScroll..0, and
     * switching section resets it to 0.
     */
    private int scrollY;
    /**
     * Cleared at the start of each render; when several hovered elements set it, the last one
     * drawn wins.
     */
    private String hoverTip;

    public ConfigScreen(class_437 parent) {
        super(class_2561.method_43470("Configs"));
        this.parent = parent;
    }

    @Override public boolean method_25421() { return false; }

    private Theme t() { return Theme.current; }
    private int ac() { return t().accent.getRGB(); }

    private ModuleManager mm() { return CalridorClient.getInstance().getModuleManager(); }
    private ConfigManager cm() { return CalridorClient.getInstance().getConfigManager(); }

    /**
     * Half-open test: the left and top edges are inside, the right and bottom edges are outside.
     * With x = 10 and w = 30, mx from 10 up to but not including 40 matches.
     */
    private boolean in(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /** Entries for the current tab. "Configs" = user configs,
     *  "Official" = the official configs. */
    private List<String> entries(ConfigManager cm) {
        // A fresh list is built on each call. Render and click each call this, and row indexes
        // only line up if both calls return the same order.
        List<String> out = new ArrayList<>();
        if ("Official".equals(section)) {
            out.addAll(cm.listOfficialConfigs());
        } else {
            for (String n : cm.listConfigs()) if (!cm.isOfficial(n)) out.add(n);
        }
        return out;
    }

    // clean-mode shade — look for the ClickGUI "clean" toggle, opacity
    // settings default 40 main / 20 panel.
    private boolean isClean() {
        // Clean mode is off whenever the module manager, the ClickGUI module or its "clean"
        // setting is absent.
        if (mm() == null) return false;
        calridor.module.Module cg = mm().getModule("ClickGUI");
        return cg != null && cg.getSetting("clean") != null && cg.getSetting("clean").asBoolean();
    }
    private int getAlpha(String name, int def) {
        if (mm() == null) return def;
        calridor.module.Module cg = mm().getModule("ClickGUI");
        if (cg == null) return def;
        Setting s = cg.getSetting(name);
        // The raw value is truncated and clamped to 0..255: 300 becomes 255 and -5 becomes 0. A
        // missing setting falls back to def.
        return s != null ? Math.max(0, Math.min(255, (int) s.value)) : def;
    }
    /**
     * Keeps the RGB bits and replaces the top byte with a, capped at 255.
     */
    private int alpha(int c, int a) { return (c & 0x00FFFFFF) | (Math.min(255, a) << 24); }
    /**
     * With the default 40 (0x28), this yields 0x2808080E: a mostly transparent fixed dark
     * backdrop.
     */
    private int bgMain() { return (Math.min(255, getAlpha("mainopacity", 40)) << 24) | 0x08080E; }
    /**
     * In clean mode content colours take the main opacity and panel colours take the panel
     * opacity; otherwise both return c unchanged.
     */
    private int content(int c) { return isClean() ? alpha(c, getAlpha("mainopacity", 40)) : c; }
    private int panel(int c)   { return isClean() ? alpha(c, getAlpha("panelopacity", 20)) : c; }

    /** Animation step for an element: spatial order derives it from the
     *  element's position, otherwise the stage base plus a per-index stagger. */
    private float step(float base, int i, float cx, float cy) {
        // In spatial order the stage base and index are ignored, and the step comes only from the
        // element's centre relative to the screen size.
        if (animator.order() == GuiAnimator.Order.SPATIAL) return animator.spatialStep(cx, cy, field_22789, field_22790);
        return base + (i + 1) * ROW_STEP;
    }

    /** Stable per-element seed for the effect's drift/wobble (never the call order). */
    private static int seed(int stage, int i) { return stage * 131 + i * 17 + 7; }

    // ── forwarded transform ──
    // The main panel's scale pivots on its centre (see mainFrame).
    private GuiAnimator.Frame frame = GuiAnimator.Frame.IDENTITY;
    private float origin_x, origin_y;
    /**
     * Guards initialisation so that running it again does not restart the opening animation.
     */
    private boolean opened;

    @Override
    protected void method_25426() {
        super.method_25426();
        if (!opened) { animator.open(); opened = true; }
    }

    /** The main panel's frame, pivoting on its centre. */
    private GuiAnimator.Frame mainFrame() {
        // Index -1 makes the stage-order step exactly S_MAIN; the pivot is the panel centre,
        // matching the push in render.
        return animator.frame(step(S_MAIN, -1, panelX + 160f, panelY + panelH / 2f), seed(1, -1));
    }

    private void push(class_332 ctx, GuiAnimator.Frame f, float ox, float oy) {
        frame = f; origin_x = ox; origin_y = oy;
        // Scale is floored at 0.05 so the matrix never collapses to zero; screenRect applies the
        // same floor so clip rects agree.
        float sc = Math.max(0.05f, f.scale());
        ctx.method_51448().pushMatrix();
        // Translate, scale, translate back: scaling happens about (ox, oy), then the frame offset
        // shifts the result. With ox = 100 and scale 0.5, x = 140 lands at 120 plus offsetX.
        ctx.method_51448().translate(ox + f.offsetX(), oy + f.offsetY());
        ctx.method_51448().scale(sc, sc);
        ctx.method_51448().translate(-ox, -oy);
    }
    /**
     * Resetting to IDENTITY makes c/ct calls outside any push draw at full alpha.
     */
    private void pop(class_332 ctx) { ctx.method_51448().popMatrix(); frame = GuiAnimator.Frame.IDENTITY; }
    /** Coloured-shape / border tint: frame fade scales the alpha byte. */
    private int c(int argb) { return tint(argb, false); }
    /** Text tint: alpha floor so glyphs never vanish mid-transition. */
    private int ct(int argb) { return tint(argb, true); }
    private int tint(int argb, boolean text) {
        float a = frame.alpha();
        if (a >= 1f) return argb;
        // The colour's own alpha is multiplied by the frame alpha: 240 at a frame alpha of 0.5
        // gives 120. A negative frame alpha counts as 0.
        int alpha = (int) (((argb >>> 24) & 0xFF) * Math.max(0f, a));
        if (text) alpha = Math.max(4, alpha);
        return (argb & 0x00FFFFFF) | (alpha << 24);
    }

    /**
     * Maps an un-animated rect through the frame's transform to its on-screen rect.
     */
    private int[] screenRect(GuiAnimator.Frame f, float ox, float oy, int x1, int y1, int x2, int y2) {
        // Repeats push's pivot-scale-offset maths so the clip lines up with the transformed list.
        // With ox = 200, scale 0.5 and no offset, x1 = 100 maps to 150. The min/max step returns
        // the corners as left, top, right, bottom.
        float s = Math.max(0.05f, f.scale());
        int ax = Math.round(ox + f.offsetX() + (x1 - ox) * s);
        int ay = Math.round(oy + f.offsetY() + (y1 - oy) * s);
        int bx = Math.round(ox + f.offsetX() + (x2 - ox) * s);
        int by = Math.round(oy + f.offsetY() + (y2 - oy) * s);
        return new int[] { Math.min(ax, bx), Math.min(ay, by), Math.max(ax, bx), Math.max(ay, by) };
    }

    /**
     * Renders in a fixed order: backdrop, main panel with header, sidebar, list, then tooltip.
     * Each element's frame is popped before the next one is pushed.
     */
    @Override
    public void method_25394(class_332 ctx, int mouseX0, int mouseY0, float pt) {
        // a pending close finishes once the closing animation is done
        if (animator.isClosing() && animator.isDone()) { finishClose(); return; }

        hoverTip = null;
        class_327 r = this.field_22793;
        ConfigManager cm = cm();

        // Height is capped at 340, otherwise screen height minus 60; the panel is centred and
        // raised 20 px. On a 480x300 screen: panelH 240, panelX 80, panelY 10.
        panelH = Math.min(340, field_22790 - 60);
        panelX = (field_22789 - PANEL_W) / 2;
        panelY = (field_22790 - panelH) / 2 - 20;

        // hover is suppressed while animating so a lingering glow can't
        // flicker as the items move.
        boolean live = animator.isDone();
        // Moving the cursor far off-screen makes every in() hover test fail while the animation
        // runs.
        int mouseX = live ? mouseX0 : -9999;
        int mouseY = live ? mouseY0 : -9999;

        int bg = isClean() ? bgMain() : BG;
        // Only the backdrop alpha follows the global fade; its RGB is kept as is.
        int bgA = (int) (((bg >>> 24) & 0xFF) * animator.fade());
        ctx.method_25294(0, 0, field_22789, field_22790, (bgA << 24) | (bg & 0xFFFFFF));

        // background follows the global fade; the panel uses its own frame
        push(ctx, mainFrame(), panelX + 160f, panelY + panelH / 2f);

        // Panel fill, then four 1 px accent lines for the top, left, right and bottom borders.
        ctx.method_25294(panelX, panelY, panelX + PANEL_W, panelY + panelH, c(panel(MAIN_BG)));
        ctx.method_25294(panelX, panelY, panelX + PANEL_W, panelY + 1, c(ac()));
        ctx.method_25294(panelX, panelY, panelX + 1, panelY + panelH, c(ac()));
        ctx.method_25294(panelX + PANEL_W - 1, panelY, panelX + PANEL_W, panelY + panelH, c(ac()));
        ctx.method_25294(panelX, panelY + panelH - 1, panelX + PANEL_W, panelY + panelH, c(ac()));

        renderHeader(ctx, r, mouseX, mouseY);

        // Popped before the sidebar so the sidebar and list are not nested inside the main panel's
        // transform.
        pop(ctx);

        // sidebar and list push their own frames per element
        renderSidebar(ctx, r, mouseX, mouseY);
        // Without a config manager the list is skipped, and the list and button fields keep their
        // previous values.
        if (cm != null) renderList(ctx, r, cm, mouseX, mouseY);

        // hover tooltip stays in screen space at the real cursor
        if (hoverTip != null && live) renderTooltip(ctx, r, mouseX0, mouseY0, hoverTip);
    }

    private void renderHeader(class_332 ctx, class_327 r, int mx, int my) {
        ctx.method_25294(panelX + 2, panelY + 2, panelX + PANEL_W - 2, panelY + HEAD_H,
                c(content(t().sidebarBg.darker().getRGB())));
        ctx.method_25303(r, "Calridor", panelX + 6, panelY + 5, ct(ac()));
        ctx.method_25303(r, "| Configs", panelX + 64, panelY + 5, ct(TXT_DIM));

        // theme toggle
        int tx = panelX + PANEL_W - 68, ty = panelY + 3, tw = 30, th = 13;
        // Uses the same rectangle as the theme hit test in the click handler; changing one means
        // changing both.
        boolean th_hov = in(mx, my, tx, ty, tw, th);
        ctx.method_25294(tx, ty, tx + tw, ty + th, c(th_hov ? ac() : content(BTN_BG)));
        // Only the first three characters of the theme name fit the 30 px button; the full name
        // appears in the tooltip.
        String tl = t().name.length() >= 3 ? t().name.substring(0, 3) : t().name;
        ctx.method_25303(r, tl, tx + (tw - r.method_1727(tl)) / 2, ty + 2, ct(TXT_MAIN));
        if (th_hov) hoverTip = "Theme: " + t().name;

        // close
        int xx = panelX + PANEL_W - 16, xy = panelY + 3;
        // The hover box starts 2 px left of the glyph, which matches the click handler's PANEL_W -
        // 18 close rectangle.
        boolean x_hov = in(mx, my, xx - 2, xy, 14, th);
        ctx.method_25303(r, "X", xx, xy + 2, ct(x_hov ? ac() : TXT_DIM));
    }

    private void renderSidebar(class_332 ctx, class_327 r, int mx, int my) {
        int sx = panelX + 2;
        int sy = panelY + HEAD_H + 2;
        int sh = panelH - HEAD_H - 4;

        float scx = sx + SIDEBAR_W / 2f, scy = sy + sh / 2f;
        // The sidebar background animates as one stage-wide element (index -1) ahead of its
        // section rows.
        push(ctx, animator.frame(step(S_SIDE, -1, scx, scy), seed(3, -1)), scx, scy);
        ctx.method_25294(sx, sy, sx + SIDEBAR_W, sy + sh, c(content(t().sidebarBg.getRGB())));
        pop(ctx);

        int cy = sy + 2;
        // Rows are CAT_H + 1 apart, so they start at sy + 2 and sy + 23; the click handler walks
        // the same spacing.
        for (int i = 0; i < SECTIONS.length; i++) {
            String s = SECTIONS[i];
            float cx = sx + SIDEBAR_W / 2f, ccy = cy + CAT_H / 2f;
            push(ctx, animator.frame(step(S_SIDE, i, cx, ccy), seed(3, i)), cx, ccy);

            boolean active = section.equals(s);
            boolean hover = in(mx, my, sx + 2, cy, SIDEBAR_W - 4, CAT_H);
            // Active takes priority over hover, and hover over the normal category colour.
            int bg = active ? content(t().catActive.getRGB()) : hover ? content(ITEM_HOVER) : content(t().catBg.getRGB());
            ctx.method_25294(sx + 2, cy, sx + SIDEBAR_W - 2, cy + CAT_H, c(bg));
            if (active) ctx.method_25294(sx + 2, cy, sx + 6, cy + CAT_H, c(ac()));

            int tc = active ? ac() : new Color(150, 150, 150).getRGB();
            ctx.method_25303(r, s, sx + 10, cy + 6, ct(tc));

            pop(ctx);
            cy += CAT_H + 1;
        }
    }

    private void renderList(class_332 ctx, class_327 r, ConfigManager cm, int mx, int my) {
        boolean official = "Official".equals(section);
        List<String> list = entries(cm);

        // listW = 320 - 90 - 8 = 222 px, leaving a 2 px gap to the sidebar and a 2 px inset from
        // the right edge.
        listX = panelX + 2 + SIDEBAR_W + 2;
        listY = panelY + HEAD_H + 2;
        listW = PANEL_W - SIDEBAR_W - 8;
        // reserve footer space for the buttons so they stay inside the panel
        int panelBottom = panelY + panelH - 2;
        // The Official tab has no buttons, so its list runs down to the panel bottom.
        int btnAreaH = official ? 0 : (BTN_H + 6) * 2;
        listBot = panelBottom - btnAreaH;

        // The list frame pivots on the whole list area, footer included; the scrollbar reuses this
        // frame later.
        float lcx = listX + listW / 2f, lcy = (listY + panelBottom) / 2f;
        GuiAnimator.Frame listF = animator.frame(step(S_LIST, -1, lcx, lcy), seed(5, -1));
        push(ctx, listF, lcx, lcy);

        ctx.method_25294(listX, listY, listX + listW, panelBottom, c(content(t().panelBg.getRGB())));

        String title = official ? "Official" : "Saved";
        String count = String.valueOf(list.size());
        ctx.method_25303(r, title, listX + 6, listY + 4, ct(ac()));
        ctx.method_25303(r, count, listX + listW - r.method_1727(count) - 6, listY + 4, ct(TXT_DIM));

        pop(ctx);

        // list rows scroll inside a clip
        int rowTop = listY + 20 - 4;
        int viewH = listBot - rowTop;
        int contentH = list.size() * ROW_H + 2;
        // Ten configs give contentH 222; with viewH 150, maxScroll is 72, so scrollY is kept
        // between -72 and 0.
        int maxScroll = Math.max(0, contentH - viewH);
        if (scrollY > 0) scrollY = 0;
        if (scrollY < -maxScroll) scrollY = -maxScroll;

        // clip to the list's on-screen rect under the frame transform
        int[] clipBox = screenRect(listF, lcx, lcy, listX, rowTop, listX + listW, listBot);
        ctx.method_44379(clipBox[0], clipBox[1], clipBox[2], clipBox[3]);
        int row = 0;
        for (String name : list) {
            int ry = rowTop + 2 + scrollY + row * ROW_H;
            // Rows entirely above or below the view are skipped; partly visible rows are drawn and
            // trimmed by the clip.
            if (ry + ROW_H > rowTop && ry < listBot) {
                float rcx = listX + listW / 2f, rcy = ry + ROW_H / 2f;
                push(ctx, animator.frame(step(S_ROWS, row, rcx, rcy), seed(2, row)), rcx, rcy);

                // The row for the current config is marked selected, shows "active" and gets no
                // buttons.
                boolean sel = name.equals(cm.getCurrentConfig());
                boolean hover = in(mx, my, listX, ry, listW, ROW_H - 2);
                int bg = sel ? panel(ITEM_SEL) : hover ? content(ITEM_HOVER) : panel(ITEM_BG);
                ctx.method_25294(listX + 2, ry, listX + listW - 2, ry + ROW_H - 2, c(bg));
                ctx.method_25294(listX + 2, ry, listX + 4, ry + ROW_H - 2, c(sel ? ac() : 0xFF3C3C48));

                String label = official ? name + " \uD83D\uDD12" : name;
                int tc = sel ? 0xFF55FF55 : official ? TXT_GOLD : TXT_MAIN;
                ctx.method_25303(r, label, listX + 9, ry + 6, ct(tc));

                // Ld/X buttons on hover
                if (sel) {
                    String as = "active";
                    ctx.method_25303(r, as, listX + listW - r.method_1727(as) - 8, ry + 6, ct(TXT_DIM));
                } else if (hover) {
                    // Ld button (all entries)
                    int lx = official ? listX + listW - 42 : listX + listW - 82;
                    boolean lh = in(mx, my, lx, ry + 2, 36, 16);
                    ctx.method_25294(lx, ry + 2, lx + 36, ry + ROW_H - 4, c(lh ? ac() : content(BTN_BG)));
                    ctx.method_25303(r, "Ld", lx + (36 - r.method_1727("Ld")) / 2, ry + 6, ct(TXT_MAIN));
                    if (lh) hoverTip = "Load " + name;
                    // X button (user configs only)
                    if (!official) {
                        int dx = listX + listW - 42;
                        boolean dh = in(mx, my, dx, ry + 2, 36, 16);
                        ctx.method_25294(dx, ry + 2, dx + 36, ry + ROW_H - 4, c(dh ? 0xFFFF5555 : content(BTN_DANGER)));
                        ctx.method_25303(r, "X", dx + (36 - r.method_1727("X")) / 2, ry + 6, ct(TXT_MAIN));
                        if (dh) hoverTip = "Delete " + name;
                    }
                }

                pop(ctx);
            }
            row++;
        }

        // The clip is lifted before the scrollbar and the footer are drawn.
        ctx.method_44380();

        // scrollbar when the list overflows
        if (maxScroll > 0) {
            push(ctx, listF, lcx, lcy);
            // Thumb height is proportional to the visible share: 150 * 150 / 222 gives 101 px,
            // with a 12 px minimum.
            int barH = Math.max(12, (int) (viewH * ((float) viewH / contentH)));
            // At scrollY -36 of maxScroll 72, the thumb sits halfway through the free track: 24 px
            // below rowTop.
            int barY = rowTop + (int) ((viewH - barH) * ((float) (-scrollY) / maxScroll));
            ctx.method_25294(listX + listW - 4, rowTop, listX + listW - 2, listBot, c(0x40FFFFFF));
            ctx.method_25294(listX + listW - 4, barY, listX + listW - 2, barY + barH, c(ac()));
            pop(ctx);
        }

        // Buttons (user only)
        if (official) { btnW = 0; return; }
        btnW = listW - 10; btnX = listX + 5;
        saveY = listBot + 4;
        // The New button sits one button height plus 4 px below Save, inside the 48 px footer.
        newY = saveY + BTN_H + 4;

        float smx = listX + listW / 2f, smy = saveY + BTN_H / 2f;
        push(ctx, animator.frame(step(S_FOOT, 0, smx, smy), seed(4, 0)), smx, smy);
        boolean sav = in(mx, my, btnX, saveY, btnW, BTN_H);
        ctx.method_25294(btnX, saveY, btnX + btnW, saveY + BTN_H, c(sav ? ac() : content(BTN_BG)));
        ctx.method_25303(r, "Save", btnX + (btnW - r.method_1727("Save")) / 2, saveY + 5, ct(TXT_MAIN));
        if (sav) hoverTip = "Save into " + cm.getCurrentConfig();
        pop(ctx);

        float nmx = listX + listW / 2f, nmy = newY + BTN_H / 2f;
        push(ctx, animator.frame(step(S_FOOT, 1, nmx, nmy), seed(4, 1)), nmx, nmy);
        boolean neu = in(mx, my, btnX, newY, btnW, BTN_H);
        ctx.method_25294(btnX, newY, btnX + btnW, newY + BTN_H, c(neu ? ac() : content(BTN_BG)));
        ctx.method_25303(r, "New...", btnX + (btnW - r.method_1727("New...")) / 2, newY + 5, ct(TXT_MAIN));
        if (neu) hoverTip = "Create a new config";
        pop(ctx);
    }

    /** Small dark tooltip near the cursor. */
    private void renderTooltip(class_332 ctx, class_327 r, int mx, int my, String tip) {
        int w = r.method_1727(tip);
        // The tooltip shifts left to keep 10 px clear of the right edge, and never rises above y =
        // 2.
        int ax = Math.min(mx + 8, field_22789 - w - 10);
        int ay = Math.max(2, my - 14);
        ctx.method_25294(ax - 2, ay, ax + w + 4, ay + 11, 0xCC101014);
        ctx.method_25303(r, tip, ax, ay + 1, 0xFFBBBBBB);
    }

    /**
     * Hit tests run in priority order: theme toggle, close glyph, outside the panel, sidebar, list
     * rows, footer buttons. The first match consumes the click.
     */
    @Override
    public boolean method_25402(class_11909 click, boolean doubleClick) {
        // ignore clicks while animating
        if (!animator.isDone()) return true;
        double mx = click.comp_4798();
        double my = click.comp_4799();
        int button = click.method_74245();

        int thx = panelX + PANEL_W - 68, thy = panelY + 3, tw = 30, th = 13;
        if (in(mx, my, thx, thy, tw, th)) {
            // Button 0 moves to the next theme; any other button moves to the previous one.
            if (button == 0) Theme.next();
            else Theme.prev();
            return true;
        }

        if (in(mx, my, panelX + PANEL_W - 18, panelY + 3, 14, 13)) { method_25419(); return true; }

        // A click anywhere outside the panel closes the screen, just as the close glyph does.
        if (!in(mx, my, panelX, panelY, PANEL_W, panelH)) { method_25419(); return true; }

        // sidebar
        int sx = panelX + 2, cy = panelY + HEAD_H + 4;
        for (String s : SECTIONS) {
            if (in(mx, my, sx + 2, cy, SIDEBAR_W - 4, CAT_H)) { section = s; scrollY = 0; return true; }
            cy += CAT_H + 1;
        }

        ConfigManager cm = cm();
        if (cm == null) return false;
        boolean official = "Official".equals(section);
        List<String> list = entries(cm);

        // list interactions
        int rowTop = listY + 16;
        int row = 0;
        for (String name : list) {
            int ry = rowTop + 2 + scrollY + row * ROW_H;
            // Rows scrolled out of the visible band cannot be hit, even though the loop still
            // counts them.
            if (my < rowTop || my >= listBot) { row++; continue; }
            // A click inside a row is consumed even when it misses both buttons, so it never
            // reaches the footer checks.
            if (in(mx, my, listX, ry, listW, ROW_H - 2)) {
                boolean sel = name.equals(cm.getCurrentConfig());
                if (!sel) {
                    // Ld button
                    int lx = official ? listX + listW - 42 : listX + listW - 82;
                    if (in(mx, my, lx, ry + 2, 36, 16)) {
                        // The current config is saved before the switch so its edits are kept. The
                        // loaded state is then saved under the new name, and force-disabled
                        // modules are applied last.
                        cm.save(cm.getCurrentConfig()); // save current first
                        cm.load(name);
                        cm.save(name); // persist loaded state
                        if (mm() != null) mm().applyForceDisabled();
                        return true;
                    }
                    // X button (user only)
                    if (!official) {
                        int dx = listX + listW - 42;
                        if (in(mx, my, dx, ry + 2, 36, 16)) {
                            cm.delete(name);
                            return true;
                        }
                    }
                }
                return true;
            }
            row++;
        }

        // Save button (user only)
        if (!official && btnW > 0) {
            if (in(mx, my, btnX, saveY, btnW, BTN_H)) { cm.save(cm.getCurrentConfig()); return true; }
            if (in(mx, my, btnX, newY, btnW, BTN_H)) {
                // Names come from the millisecond clock modulo 10000, giving names from Config-0
                // to Config-9999.
                String name = "Config-" + (System.currentTimeMillis() % 10000);
                cm.save(name);
                return true;
            }
        }

        // Returned when the click lands inside the panel but on no control, or when no config
        // manager exists.
        return false;
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (!animator.isDone()) return true; // no scrolling while animating
        // The delta is scaled before the cast, so fractional wheel deltas still scroll. The
        // -maxScroll..0 clamp is applied on the next render.
        scrollY += (int) (verticalAmount * 16);
        return true;
    }

    @Override
    public boolean method_25404(class_11908 keyInput) {
        // While closing, every key is consumed, not just Esc.
        if (animator.isClosing()) return true; // Esc spam mustn't re-arm
        // Esc goes through method_25419, so it plays the closing animation instead of leaving at
        // once.
        if (keyInput.comp_4795() == GLFW.GLFW_KEY_ESCAPE) { method_25419(); return true; }
        return super.method_25404(keyInput);
    }

    // Closing auto-saves and returns to the parent (see finishClose).
    @Override public void method_25419() {
        // play the closing animation first when animations are on
        if (!animator.isClosing() && animator.animates()) { animator.beginClose(); return; }
        // Reached when a close is already running or animations are off; the screen then finishes
        // at once.
        finishClose();
    }

    private void finishClose() {
        ConfigManager cm = cm();
        // The auto-save runs before the parent screen is shown.
        if (cm != null) cm.autoSave();
        if (field_22787 != null) field_22787.method_1507(parent);
    }
}
