/*
 * Draws and drives a dropdown module menu: every shown category gets a draggable, collapsible
 * panel whose position and collapse state live in static collections, so they carry over to later
 * instances. Each frame the per-frame method re-parses the search text and declares widgets to a
 * GUIHelper as bounds, draw callbacks and click, scroll and drag handlers, and the input overrides
 * send mouse events back through that helper. Picking a module opens a settings panel anchored
 * beside its row, which scrolls or splits into columns according to the ClickGUI module's overflow
 * setting. GuiAnimator staggers panels and rows as waves, and closing or opening a subscreen waits
 * for its close fade. Key presses go first to keybind capture, then to the search text, then to an
 * escape chain.
 */
package calridor.ui.clickgui;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_437;

import calridor.CalridorClient;
import calridor.module.Category;
import calridor.module.Module;
import calridor.module.ModuleManager;
import calridor.module.Setting;
import calridor.module.misc.GhostMode;
import calridor.ui.hud.HudManager;

/**
 * Dropdown ClickGUI: draggable category panels, a settings panel beside the
 * selected module, and a bottom bar with search and subscreen buttons. The
 * settings panel scrolls or expands into columns (Overflow mode).
 */
public class DropdownClickGuiScreen extends class_437 {

    /**
     * Layout sizes in GUI units: category panel width, header height and the height of one module
     * row; frameHeight and the drag clamps use these same values.
     */
    private static final int PANEL_W = 118, HEAD_H = 15, ROW_H = 14;
    /**
     * SET_ROW is the base height of one settings row, SET_W the width of one settings column,
     * COL_GAP the space between columns in expand mode.
     */
    private static final int SET_ROW = 22, SET_W = 180, COL_GAP = 4;
    /**
     * CHAN_ROW is the vertical pitch of the colour channel sliders; four of them plus the 4-unit
     * top inset take 64 units, inside the PICKER_H that buildRows adds to a colour row while its
     * picker is open.
     */
    private static final int CHAN_ROW = 15, PICKER_H = 68;
    /**
     * A panel starting at step s puts its module row i at s + (i + 1) * 0.3, and the settings
     * panel uses seed index times this value as its delay.
     */
    private static final float ROW_STEP = 0.3f; // stagger distance between waves
    /**
     * Bottom bar height and search field width; the bar sits 6 units above the bottom edge of the
     * window.
     */
    private static final int BAR_H = 18, SEARCH_W = 190;
    /**
     * Button widths for the bottom bar, placed left to right after the search field with a gap of
     * 4 between each.
     */
    private static final int BTN_SET_W = 60, BTN_CFG_W = 52, BTN_COS_W = 64, BTN_SOC_W = 48, BTN_LOG_W = 76;
    /**
     * Fixed vertical space added to the summed row heights of a settings panel for its title and
     * margins; rows start 18 units below the panel top.
     */
    private static final int PANEL_PAD = 24;

    // Default colours.
    private static final int TXT_MAIN = 0xFFEEEEEE;
    private static final int TXT_DIM = 0xFF999999;
    /**
     * Backdrop colour used when clean mode is off; clean mode uses bgMain instead.
     */
    private static final int BG_MAIN = new Color(12, 12, 20, 240).getRGB();
    private static final int BG_HEAD = new Color(20, 20, 30, 255).getRGB();
    private static final int BG_ROW = new Color(22, 22, 34, 240).getRGB();
    private static final int BG_HOVER = new Color(42, 42, 56, 235).getRGB();
    private static final int BG_PANEL = new Color(14, 14, 22, 245).getRGB();
    private static final int BG_TITLE = new Color(18, 18, 28, 250).getRGB();
    private static final int SET_BG = new Color(20, 20, 28, 240).getRGB();
    private static final int SET_HOVER = new Color(42, 42, 52, 235).getRGB();
    private static final int SLIDER_BG = new Color(34, 34, 42, 255).getRGB();
    private static final int PICKER_BG = new Color(10, 10, 18, 250).getRGB();
    private static final int BTN_BG = new Color(40, 40, 50, 255).getRGB();
    /**
     * Fallback accent, returned by ac only when reading the theme accent throws.
     */
    private static final int ACCENT = new Color(100, 180, 255).getRGB();

    /**
     * Static, so the layout is shared by every instance; the stored float arrays are mutated in
     * place by the drag handler, so a move needs no second put.
     */
    private static final Map<Category, float[]> panelPos = new HashMap<>();
    /**
     * Categories whose panels show only their header; a header click that does not drag flips
     * membership.
     */
    private static final Set<Category> collapsed = new HashSet<>();

    // Widgets declare bounds, drawing and clicks in one place.
    private final GUIHelper gui = new GUIHelper();
    /**
     * Drives the category panels, the bottom bar and the modals; the settings panel has its own
     * panelAnim.
     */
    private final GuiAnimator animator = new GuiAnimator();
    /**
     * Stays false until the first init, so later inits replay the entrance only when coming back
     * from a subscreen.
     */
    private boolean opened;
    // True while navigating into a subscreen, so the next init replays the entrance.
    private boolean returningFromSubscreen;
    // Subscreen waiting for the ClickGUI close animation before it appears.
    private class_437 pendingScreen;

    /**
     * Null means no settings panel; settingsPanel also sets it to null once GhostMode hides the
     * module or its category.
     */
    private Module settingsModule;
    /**
     * Category whose panel the settings panel is anchored to.
     */
    private Category settingsCat;
    /**
     * Eased position of the settings panel, moved 30 % toward anchor each frame by the render
     * methods.
     */
    private float setX;
    private float setY;
    /**
     * Always zero or negative; it is added to the row y, so -28 shifts the rows up by two module
     * rows' worth.
     */
    private int setScroll;

    /**
     * Colour picker state: colorId names the colour setting whose picker is open, and the cp
     * fields hold its channels, each in 0..255.
     */
    private boolean colorPickerOpen;
    private String colorId;
    private int cpR;
    private int cpG;
    private int cpB;
    private int cpA;

    /**
     * Keybind capture: with capturingKey set, either keybindModule (the Bind row) or
     * keybindSetting (a KEYBIND setting) receives the next key.
     */
    private boolean capturingKey;
    private Module keybindModule;
    private Setting keybindSetting;

    /**
     * Focus starts on, so typing filters modules at once; query is rebuilt from search each frame.
     */
    private String search = "";
    private boolean searchFocused = true;
    private ModuleSearch.Query query = ModuleSearch.empty();
    private boolean clientSettingsOpen;
    private boolean listEditorOpen;

    private Theme t() { return Theme.current; }

    /** Active theme accent, falling back to the default accent. */
    private int ac() {
        // Any failure reading the theme accent, such as a missing theme, falls back to the
        // constant.
        try { return t().accent.getRGB(); } catch (Throwable ignored) {}
        return ACCENT;
    }

    private class_327 tr() { return class_310.method_1551().field_1772; }

    private ModuleManager mm() { return CalridorClient.getInstance().getModuleManager(); }

    // Setting of the ClickGUI module, or null when the module is missing.
    private Setting clickGuiSetting(String id) {
        // Looked up by name on every call, so a missing module makes every ClickGUI option fall
        // back to its default.
        Module m = mm().getModule("ClickGUI");
        return m == null ? null : m.getSetting(id);
    }

    private boolean isClean() { Setting s = clickGuiSetting("clean"); return s != null && s.asBoolean(); }

    /**
     * Clamps the setting to 0..255, so a value of 300 gives 255 and -5 gives 0; a missing setting
     * gives def.
     */
    private int getAlpha(String id, int def) {
        Setting s = clickGuiSetting(id);
        return s != null ? Math.max(0, Math.min(255, (int) s.value)) : def;
    }

    // Overflow mode: "expand" grows into extra columns, anything else scrolls.
    private boolean expandMode() {
        Setting s = clickGuiSetting("overflowmode");
        if (s == null) return false; // key missing
        // Compare the option name first; fall back to the raw index.
        try { String n = s.getModeName(); if (n != null) return n.equalsIgnoreCase("expand"); }
        catch (Throwable ignored) {}
        // Without a mode name the raw index decides, so index 1 or above counts as expand.
        return s.value >= 1;
    }

    /**
     * In clean mode content and panelCol keep the colour's RGB but replace its alpha with the
     * mainopacity or panelopacity setting; otherwise the colour is unchanged.
     */
    private int content(int c) { return isClean() ? GUIHelper.withAlpha(c, getAlpha("mainopacity", 40)) : c; }
    private int panelCol(int c) { return isClean() ? GUIHelper.withAlpha(c, getAlpha("panelopacity", 20)) : c; }
    /**
     * Puts the mainopacity alpha in the top byte over a fixed dark RGB; an alpha of 40 gives
     * 0x2808080E.
     */
    private int bgMain() { return (Math.min(255, getAlpha("mainopacity", 40)) << 24) | 0x0808_0E; }

    private static GUIHelper.Rect r(float x, float y, float w, float h) { return GUIHelper.Rect.of(x, y, w, h); }

    // Base component for a rect.
    private static GUIHelper.Component comp(GUIHelper.Rect b) { return new GUIHelper.Component(b); }

    public DropdownClickGuiScreen() { super(class_2561.method_43470("Calridor")); }

    @Override public boolean method_25421() { return false; }

    /**
     * Exceptions from change listeners are swallowed, so a failing listener cannot break drawing
     * or input handling.
     */
    private void fire(Setting s) { try { s.fireOnChange(); } catch (Throwable ignored) {} }

    /**
     * A null setting marks the keybind row; height already includes the picker area when that
     * row's picker is open.
     */
    private record Row(Setting setting, int height) {}

    /**
     * Categories in enum order, filtered by GhostMode; the index in this array sets the default
     * position and the stagger step.
     */
    private Category[] shownCats() {
        return java.util.Arrays.stream(Category.values()).filter(GhostMode::isCategoryShown).toArray(Category[]::new);
    }

    /**
     * GhostMode filtering comes first, then the search query, so hidden modules never appear in
     * results.
     */
    private List<Module> mods(Category cat) {
        List<Module> out = new ArrayList<>();
        for (Module m : mm().getModules(cat)) {
            if (!GhostMode.isModuleShown(m)) continue;
            if (ModuleSearch.matches(query, m, cat)) out.add(m);
        }
        return out;
    }

    private List<Setting> visibleSettings() {
        // Needs settingsModule to be non-null.
        return settingsModule.getSettings().stream().filter(Setting::isVisible).toList();
    }

    private boolean pickerOpen(Setting s) { return s.type == Setting.Type.COLOR && colorPickerOpen && s.id.equals(colorId); }

    // Live picker color packed 0xAARRGGBB; mirrored into the setting as it changes.
    private int cpColor() { return (cpA << 24) | (cpR << 16) | (cpG << 8) | cpB; }
    /**
     * pushColor only writes the value while a channel slider moves; commitColor fires the change
     * listeners once, from the slider's end callback.
     */
    private void pushColor() { if (settingsModule != null && colorId != null) { Setting s = settingsModule.getSetting(colorId); if (s != null) s.value = cpColor(); } }
    private void commitColor() { if (settingsModule != null && colorId != null) { Setting s = settingsModule.getSetting(colorId); if (s != null) fire(s); } }

    // Channel-row slider geometry.
    private int chanBarX(int isx) { return isx + 26; }
    private int chanBarW(int sw) { return sw - 26 - 36; }

    // Stagger step of a category panel: spatial order uses its live position,
    // otherwise its index.
    private float catStep(Category cat, int index) {
        float[] p = panelPos.get(cat);
        // Without a stored position, or outside spatial order, the panel's array index is its
        // step.
        if (p == null || animator.order() != GuiAnimator.Order.SPATIAL) return index;
        // Spatial order measures from the horizontal centre of the header's top edge.
        return animator.spatialStep(p[0] + PANEL_W / 2f, p[1], field_22789, field_22790);
    }

    /**
     * Animation seed per category row; the header uses row -1, so category 2 gives header 255 and
     * row 3 gives 320.
     */
    private static int seed(Category cat, int row) { return cat.ordinal() * 131 + row * 17 + 7; }

    // Combines two frames; an identity frame passes the other one through.
    private static GuiAnimator.Frame combine(GuiAnimator.Frame a, GuiAnimator.Frame b) {
        // Identity frames short-circuit; otherwise alpha and scale multiply, offsets add and
        // chroma takes the larger value.
        if (a.isIdentity()) return b;
        if (b.isIdentity()) return a;
        return new GuiAnimator.Frame(a.alpha() * b.alpha(), a.scale() * b.scale(),
                a.offsetX() + b.offsetX(), a.offsetY() + b.offsetY(), Math.max(a.chroma(), b.chroma()));
    }

    // The settings panel eases in on its own animator.
    private final GuiAnimator panelAnim = new GuiAnimator();
    private void setPanelFrame(int seedIdx, float cx, float cy) {
        // In index order a row's delay is its seed index times 0.3; in spatial order it comes from
        // the row's centre.
        float d = panelAnim.order() == GuiAnimator.Order.SPATIAL
                ? panelAnim.spatialStep(cx, cy, field_22789, field_22790) : seedIdx * ROW_STEP;
        // The main animator's panelBase frame is folded in, so closing fades the settings panel
        // along with everything else.
        gui.setFrame(combine(panelBase, panelAnim.frame(d, 9100 + seedIdx)));
    }

    // Base frame of the settings panel for this render pass.
    private GuiAnimator.Frame panelBase = GuiAnimator.Frame.IDENTITY;

    // A subscreen opens only once the ClickGUI close animation has finished.
    private void openSubscreen(class_437 s) {
        // Marks the return, so the next init replays the entrance and clears any pending screen.
        returningFromSubscreen = true;
        // With animation on and no close already running, the switch is deferred until the
        // per-frame method sees the close finish; otherwise it happens now.
        if (animator.animates() && !animator.isClosing()) {
            pendingScreen = s; // picked up in render once the close is done
            animator.beginClose();
        } else {
            field_22787.method_1507(s);
        }
    }

    // Panels are re-laid out when they overlap or leave the window.
    @Override
    protected void method_25426() {
        // Fills in missing panel positions and re-flows all panels when any two overlap or one no
        // longer fits, as after the window shrinks.
        super.method_25426();
        Category[] cats = shownCats();
        ensurePositions(cats);
        if (hasOverlap(cats) || offScreen(cats)) resetPositions(cats);
        // First open plays the entrance; returning from a subscreen replays it.
        if (!opened) { animator.open(); opened = true; }
        else if (returningFromSubscreen) { returningFromSubscreen = false; pendingScreen = null; animator.open(); }
    }

    /**
     * Only categories without a position get one: a single row at y 6, so index 3 lands at x 6 + 3
     * * 124 = 378.
     */
    private void ensurePositions(Category[] cats) {
        for (int i = 0; i < cats.length; i++) {
            if (!panelPos.containsKey(cats[i]))
                panelPos.put(cats[i], new float[]{6 + i * (PANEL_W + 6), 6});
        }
    }

    /**
     * Counts modules GhostMode shows, ignoring the search filter, plus the 1-unit divider; 5
     * modules give 15 + 70 + 1 = 86.
     */
    private int frameHeight(Category cat) {
        if (collapsed.contains(cat)) return HEAD_H + 1;
        int shown = (int) mm().getModules(cat).stream().filter(GhostMode::isModuleShown).count();
        return HEAD_H + shown * ROW_H + 1;
    }

    /**
     * Pairwise rectangle test on width and frameHeight; a missing position also counts as overlap,
     * which forces a reset.
     */
    private boolean hasOverlap(Category[] cats) {
        for (int i = 0; i < cats.length; i++) {
            float[] a = panelPos.get(cats[i]);
            if (a == null) return true;
            int ha = frameHeight(cats[i]);
            for (int j = i + 1; j < cats.length; j++) {
                float[] b = panelPos.get(cats[j]);
                if (b == null) return true;
                int hb = frameHeight(cats[j]);
                boolean xOv = a[0] < b[0] + PANEL_W && b[0] < a[0] + PANEL_W;
                boolean yOv = a[1] < b[1] + hb && b[1] < a[1] + ha;
                if (xOv && yOv) return true;
            }
        }
        return false;
    }

    /**
     * Only the header has to fit vertically; a panel's body may run past the bottom edge.
     */
    private boolean offScreen(Category[] cats) {
        for (Category c : cats) {
            float[] p = panelPos.get(c);
            if (p == null) return true;
            if (p[0] < 0 || p[1] < 0) return true;
            if (p[0] + PANEL_W > field_22789 || p[1] + HEAD_H > field_22790) return true;
        }
        return false;
    }

    // Flow panels left-to-right, wrapping when they'd leave the window.
    private void resetPositions(Category[] cats) {
        int x = 6, y = 6, rowMax = 0;
        for (Category c : cats) {
            int h = frameHeight(c);
            if (x + PANEL_W + 6 > field_22789) { x = 6; y += rowMax + 6; rowMax = 0; }
            // Window too short: restart at the top so the header stays visible.
            if (y + HEAD_H > field_22790) y = 6;
            panelPos.put(c, new float[]{x, y});
            x += PANEL_W + 6;
            rowMax = Math.max(rowMax, h);
        }
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        // Without a module manager nothing can be listed, so the screen closes.
        if (mm() == null) { method_25419(); return; }
        // Hand the close animation to CloseOverlay and leave to the game.
        if (detachOnClose) {
            detachOnClose = false;
            CloseOverlay.begin(this, animator);
            field_22787.method_1507(null);
            return;
        }
        // Close animation finished: open the pending subscreen or close for real.
        if (animator.isClosing() && animator.isDone()) {
            if (pendingScreen != null) {
                class_437 next = pendingScreen; pendingScreen = null;
                field_22787.method_1507(next);
            }
            else super.method_25419();
            return;
        }
        // Parsed every frame, so a key typed into search filters the panels on the next frame.
        query = ModuleSearch.parse(search);
        gui.begin(ctx, mouseX, mouseY, delta);
        int bg = isClean() ? bgMain() : BG_MAIN;
        // The backdrop's own alpha scales with the fade; alpha 240 at fade 0.5 gives 120.
        int fadedBg = (int) (((bg >>> 24) & 0xFF) * animator.fade());
        ctx.method_25294(0, 0, field_22789, field_22790, GUIHelper.withAlpha(bg, fadedBg));
        Twin.draw(ctx, field_22789, field_22790, animator.fade());
        Category[] tmpShown = shownCats();

        // Run again each frame, so a category that GhostMode starts showing after init still gets
        // a position.
        ensurePositions(tmpShown);

        // Category panels first; the latest wave step carries on to the rest.
        float depthTail = 0f;
        // Each panel's last wave step is collected, and the largest one becomes the starting point
        // for what follows.
        for (int ci = 0; ci < tmpShown.length; ci++)
            depthTail = Math.max(depthTail, frame(tmpShown[ci], catStep(tmpShown[ci], ci)));
        // Settings panel and modals start one wave after the slowest category panel.
        float waveStep = depthTail + ROW_STEP;

        // Width of the search field and the first three buttons only; its centre is used as the
        // bar's animation origin.
        float barW = SEARCH_W + 4 + BTN_SET_W + 4 + BTN_CFG_W + 4 + BTN_COS_W;
        float barCx = 6 + barW / 2f;
        float barCy = field_22790 - BAR_H - 6;
        float barStep = animator.order() == GuiAnimator.Order.SPATIAL
                ? animator.spatialStep(barCx, barCy, field_22789, field_22790) : waveStep;

        // panelBase must be set before settingsPanel, which combines it into every settings row's
        // frame.
        if (settingsModule != null) { panelBase = animator.frame(waveStep, 9001); settingsPanel(); }
        gui.setOrigin(barCx, barCy + BAR_H / 2f);
        gui.setFrame(animator.frame(barStep, 9002));
        bottomBar();

        if (clientSettingsOpen || listEditorOpen) {
            // Both modals share one frame; each of their methods returns at once when its flag is
            // off.
            gui.setOrigin(field_22789 / 2f, field_22790 / 2f); // center modals grow from center
            gui.setFrame(animator.frame(waveStep, 9003));
            clientSettings(); listEditor();
        }
        gui.clearFrame(); // restore default frame so later passes don't inherit animator state
        gui.renderTooltip();
    }

    // One category frame: title (drag to move, click to collapse) + its module
    // rows, each wave eased by the animator.
    // Returns its last wave's step so the next panel can start behind it.
    private float frame(Category cat, float startStep) {
        // The stored array itself, so the drag handler below moves the panel by writing into it.
        float[] pos = panelPos.get(cat);
        GUIHelper.Rect head = r(pos[0], pos[1], PANEL_W, HEAD_H);
        boolean col = collapsed.contains(cat);

        // Scaling in the panel's frame grows from the panel's centre, measured with its full
        // height.
        gui.setOrigin(pos[0] + PANEL_W / 2f, pos[1] + frameHeight(cat) / 2f);
        gui.setFrame(animator.frame(startStep, seed(cat, -1)));
        gui.add(comp(head)
                .onDraw((c, rc, hov) -> {
                    c.fill(rc, content(BG_HEAD));
                    c.fill(r(rc.x(), rc.bottom() - 1, rc.w(), 1), ac());
                    c.text(cat.displayName, rc.x() + 6, rc.y() + 3, ac());
                    c.text(col ? "+" : "-", rc.right() - 10, rc.y() + 3, TXT_DIM);
                })
                .onClick((b, mx, my) -> { // drag to move; a click without movement toggles collapse
                    // During the entrance, or after a close has finished, a header click is taken
                    // but does nothing.
                    if (!animator.isDone()) return true; // ignore until the entrance has finished
                    // Offset of the press inside the header, kept while dragging so the grab point
                    // stays under the cursor.
                    float ox = (float) (mx - pos[0]);
                    float oy = (float) (my - pos[1]);
                    final double sx = mx, sy = my;
                    gui.beginDrag(new GUIHelper.Drag() {
                        boolean moved;
                        @Override public void drag(double dx, double dy) {
                            // Moving more than 2 units from the press point on either axis marks a
                            // drag, so release will not collapse the panel.
                            if (Math.abs(dx - sx) > 2 || Math.abs(dy - sy) > 2) moved = true;
                            // Clamped so the whole width and the header stay inside the window: x
                            // in 0..width-118, y in 0..height-15.
                            pos[0] = Math.max(0, Math.min(field_22789 - PANEL_W, (float) (dx - ox)));
                            pos[1] = Math.max(0, Math.min(field_22790 - HEAD_H, (float) (dy - oy)));
                        }
                        @Override public void release(double dx, double dy) {
                            // A release without movement toggles collapse: remove returns false
                            // when the category was absent, and then it is added.
                            if (!moved) { if (!collapsed.remove(cat)) collapsed.add(cat); }
                        }
                    });
                    return true;
                }));
        if (col) return startStep; // collapsed: this panel's last wave is the header

        float y = pos[1] + HEAD_H;
        float step = startStep;
        List<Module> ms = mods(cat);
        for (int i = 0; i < ms.size(); i++) {
            final Module mod = ms.get(i);
            // With startStep 1 the first row animates at step 1.3 and the second at 1.6.
            step = startStep + (i + 1) * ROW_STEP; // each listed module is its own wave
            gui.setFrame(animator.frame(step, seed(cat, i)));
            gui.add(comp(r(pos[0], y, PANEL_W, ROW_H))
                    .onDraw((c, rc, hov) -> {
                        // Colour order: the selected module wins over hover, hover over enabled,
                        // enabled over plain.
                        int bg = hov ? content(BG_HOVER)
                                : mod.isEnabled() ? content(t().accent.darker().darker().getRGB()) : content(BG_ROW);
                        if (settingsModule == mod) bg = panelCol(new Color(42, 42, 62, 235).getRGB());
                        c.fill(r(rc.x() + 1, rc.y(), rc.w() - 2, rc.h()), bg);
                        c.text(mod.name, rc.x() + 6, rc.y() + 3, mod.isEnabled() ? ac() : TXT_DIM);
                        // A key bind of 0 means unbound, so no key name is drawn.
                        if (mod.getKeyBind() != 0) {
                            String kn = keyName(mod.getKeyBind());
                            c.text(kn, rc.right() - c.textWidth(kn) - 16, rc.y() + 3, TXT_DIM);
                        }
                        c.text(settingsModule == mod ? "v" : ">", rc.right() - 11, rc.y() + 3,
                                settingsModule == mod ? ac() : TXT_DIM);
                    })
                    .tooltip(mod.description)
                    .onClick((b, mx, my) -> {
                        // Button 0 toggles the module; any other button opens or closes its
                        // settings.
                        if (b == 0) mod.toggle(); else openSettings(mod, cat);
                        return true;
                    }));
            // A separate 14-wide hit area over the arrow at the right of the row, opening settings
            // for any button.
            gui.add(comp(r(pos[0] + PANEL_W - 14, y, 14, ROW_H))
                    .onClick((b, mx, my) -> { openSettings(mod, cat); return true; }));
            y += ROW_H;
        }
        gui.fill(r(pos[0], y, PANEL_W, 1), new Color(40, 40, 50, 200).getRGB());
        // For a panel with no listed modules this is still startStep.
        return step; // last wave -- the bottom bar keeps counting from here
    }

    private void openSettings(Module m, Category c) {
        // Choosing the module that is already open closes its panel instead.
        if (settingsModule == m) { closeSettings(); return; }
        settingsModule = m; settingsCat = c; colorPickerOpen = false; colorId = null; setScroll = 0;
        // Height estimate used only for the slide-in start; 3 visible settings give 4 rows, 8 + 16
        // + 88 = 112 units, capped at the window height less 8.
        int rows = (int) m.getSettings().stream().filter(Setting::isVisible).count() + 1; // +1 keybind
        int sh = Math.min(8 + 16 + rows * SET_ROW, field_22790 - 8);
        float[] target = anchor(SET_W, sh);
        // Starting 8 units left of the target lets the 30 % easing slide the panel in.
        setX = target[0] - 8; // begin slightly left of the target,
        setY = target[1];     // so the panel slides in instead of popping
        panelAnim.open();     // settings panel eases in as its own wave
    }

    /**
     * Closing also drops the picker and scroll; keybind capture is left as it was.
     */
    private void closeSettings() { settingsModule = null; colorPickerOpen = false; colorId = null; setScroll = 0; }

    // Rest position just right of the source module row, flipped left / clamped
    // so the whole panel stays on-window. Shared by openSettings (where it lands)
    // and the per-frame panel renderers (target each frame -- live category drag).
    private float[] anchor(int totalW, int totalH) {
        // Without a position for the category the current eased position is returned unchanged.
        float[] p = panelPos.get(settingsCat);
        if (p == null) return new float[]{setX, setY};
        float x = p[0] + PANEL_W + 4;
        // A panel at x 300 in a 500-wide window puts 180 wide at 422, which overflows, so it flips
        // to 300 - 184 = 116.
        if (x + totalW > field_22789) x = p[0] - totalW - 4;
        float y;
        if (collapsed.contains(settingsCat)) {
            y = p[1] + HEAD_H;
        } else {
            List<Module> ms = mods(settingsCat);
            // A module filtered out by search has index -1, so the panel is placed against the
            // first row.
            int idx = ms.indexOf(settingsModule);
            if (idx < 0) idx = 0;
            y = p[1] + HEAD_H + idx * ROW_H;
        }
        // The final clamp keeps the panel fully on screen even after flipping.
        x = Math.max(0, Math.min(field_22789 - totalW, x));
        y = Math.max(0, Math.min(field_22790 - totalH, y));
        return new float[]{x, y};
    }

    private List<Row> buildRows() {
        // The keybind row always comes first, ahead of the visible settings in the module's order.
        List<Row> rows = new ArrayList<>();
        rows.add(new Row(null, SET_ROW)); // keybind row
        for (Setting s : visibleSettings())
            rows.add(new Row(s, SET_ROW + (pickerOpen(s) ? PICKER_H : 0)));
        return rows;
    }

    // Settings panel of the selected module; scrolls or expands by the Overflow mode.
    private void settingsPanel() {
        if (settingsModule == null) return;
        // Once GhostMode hides the module or its category, the selection is dropped and nothing is
        // drawn.
        if ((settingsCat != null && !GhostMode.isCategoryShown(settingsCat))
                || !GhostMode.isModuleShown(settingsModule)) { settingsModule = null; return; }
        List<Row> rows = buildRows();
        if (expandMode()) renderExpanded(rows); // grows into columns; no scrollbar
        else renderScrolling(rows);
    }

    // One panel, content scrolls within it.
    private void renderScrolling(List<Row> rows) {
        int sw = SET_W;
        // Total content height; five 22-unit rows give 24 + 110 = 134 units.
        int full = PANEL_PAD;
        for (Row row : rows) full += row.height();
        // Panel height is capped at the window height less 8; any surplus becomes maxScroll.
        int sh = Math.min(full, field_22790 - 8);
        float[] target = anchor(sw, sh);
        // Ease-out toward the target: opening slides in, dragging the category
        // glides behind the panel instead of tracking under the cursor.
        setX += (target[0] - setX) * 0.3f;
        setY += (target[1] - setY) * 0.3f;
        if (Math.abs(target[0] - setX) < 0.5f) setX = target[0];
        if (Math.abs(target[1] - setY) < 0.5f) setY = target[1];
        // Rounded and clamped, since the eased position can sit off screen while the window is
        // resized.
        int isx = Math.max(0, Math.min(field_22789 - sw, (int) setX));
        int isy = Math.max(0, Math.min(field_22790 - sh, (int) setY));

        float cx = isx + sw / 2f, cy = isy + sh / 2f;
        gui.setOrigin(cx, cy); // the panel grows from its own center
        int maxScroll = Math.max(0, full - sh);
        // Re-clamped every frame because maxScroll shrinks when a picker closes or the content
        // changes.
        if (setScroll > 0) setScroll = 0;
        if (setScroll < -maxScroll) setScroll = -maxScroll;

        setPanelFrame(0, cx, cy);
        final int maxS = maxScroll;
        gui.add(comp(r(isx, isy, sw, sh))
                .onDraw((c, rc, hov) -> panelFrame(c, rc, settingsModule.name))
                .blocking() // consume clicks on empty panel space
                .onScroll((b, mx, my) -> {
                    // One wheel notch moves 14 units; a positive amount moves toward 0, the top.
                    setScroll += (int) (b * ROW_H);
                    if (setScroll > 0) setScroll = 0;
                    if (setScroll < -maxS) setScroll = -maxS;
                    return true;
                }));

        // Clips rows to the area below the title bar so scrolled rows do not draw over it.
        gui.pushScissor(r(isx, isy + 17, sw, sh - 18));
        float y = isy + 18 + setScroll;
        for (int i = 0; i < rows.size(); i++) {
            // Row waves use seed indexes 1 and up; index 0 is the panel body.
            setPanelFrame(i + 1, cx, y + SET_ROW / 2f);
            y += declareRow(rows.get(i), isx, sw, y);
        }
        gui.popScissor();

        if (maxScroll > 0) {
            setPanelFrame(0, cx, cy); // scrollbar is panel chrome, not a row
            float trackY = isy + 18;
            float trackH = sh - 22;
            // Knob length is the visible share of the track, at least 12: track 100 with maxScroll
            // 100 gives 50.
            float knobH = Math.max(12, trackH * (trackH / (trackH + maxScroll)));
            // At setScroll -50 of 100 the knob sits halfway down the free part of the track.
            float knobY = trackY + (trackH - knobH) * ((float) -setScroll / maxScroll);
            gui.fill(r(isx + sw - 3, trackY, 2, trackH), 0x40FFFFFF);
            gui.fill(r(isx + sw - 3, knobY, 2, knobH), ac());
        }
    }

    // Flow rows into columns (each capped at the screen), panels side by side.
    private void renderExpanded(List<Row> rows) {
        // Column cap is at least one row; a 300-high window gives 300 - 8 - 24 = 268.
        int capH = Math.max(SET_ROW, field_22790 - 8 - PANEL_PAD);
        // greedy fill columns to capH
        List<List<Row>> cols = new ArrayList<>();
        List<Row> cur = new ArrayList<>();
        int curH = 0;
        for (Row r : rows) {
            // A new column starts only when the current one already has a row, so a row taller
            // than the cap still gets a column of its own.
            if (!cur.isEmpty() && curH + r.height() > capH) { cols.add(cur); cur = new ArrayList<>(); curH = 0; }
            cur.add(r);
            curH += r.height();
        }
        if (!cur.isEmpty()) cols.add(cur);

        int n = cols.size();
        // Two columns give 2 * 180 + 4 = 364 units; the group is anchored and clamped as one
        // block.
        int totalW = n * SET_W + (n - 1) * COL_GAP;
        int tallest = 0;
        for (List<Row> c : cols) {
            int h = PANEL_PAD;
            for (Row r : c) h += r.height();
            tallest = Math.max(tallest, h);
        }

        float[] target = anchor(totalW, tallest);
        setX += (target[0] - setX) * 0.3f;
        setY += (target[1] - setY) * 0.3f;
        if (Math.abs(target[0] - setX) < 0.5f) setX = target[0];
        if (Math.abs(target[1] - setY) < 0.5f) setY = target[1];
        int baseX = Math.max(0, Math.min(field_22789 - totalW, (int) setX));
        int baseY = Math.max(0, Math.min(field_22790 - tallest, (int) setY));

        float cxAll = baseX + totalW / 2f, cy = baseY + tallest / 2f;
        gui.setOrigin(cxAll, cy); // expanded panels grow from the group's center together
        // Wave index keeps counting across columns, so the second column's rows start after the
        // first column's last row.
        int ridx = 0; // one running wave order across every expanded column
        for (int i = 0; i < n; i++) {
            List<Row> c = cols.get(i);
            int h = PANEL_PAD;
            for (Row r : c) h += r.height();
            int isx = baseX + i * (SET_W + COL_GAP);
            // With several columns each title gets a suffix such as "  2/3".
            String title = n == 1 ? settingsModule.name : settingsModule.name + "  " + (i + 1) + "/" + n;
            setPanelFrame(0, cxAll, cy); // each column's header animates as panel chrome
            gui.add(comp(r(isx, baseY, SET_W, h))
                    .onDraw((cc, rc, hov) -> panelFrame(cc, rc, title))
                    .blocking());
            float y = baseY + 18;
            for (Row r : c) {
                ridx++; // each row is its own wave, continuing across columns
                setPanelFrame(ridx, isx + SET_W / 2f, y + SET_ROW / 2f);
                y += declareRow(r, isx, SET_W, y);
            }
        }
    }

    /**
     * Shared chrome for every settings panel: border panel, title strip and accent title text.
     */
    private void panelFrame(GUIHelper c, GUIHelper.Rect rc, String title) {
        c.panel(rc, panelCol(BG_PANEL), ac());
        c.fill(r(rc.x() + 2, rc.y() + 2, rc.w() - 4, HEAD_H - 1), panelCol(BG_TITLE));
        c.text(title, rc.x() + 6, rc.y() + 4, ac());
    }

    private void rowBg(GUIHelper c, GUIHelper.Rect rc, boolean hov) {
        c.fill(rc, hov ? content(SET_HOVER) : panelCol(SET_BG));
    }

    // Declare one settings row's rect + interactions; returns its height so the
    // caller advances y.
    private float declareRow(Row row, int isx, int sw, float y) {
        // Row hit area is inset 3 units on each side and 1 unit vertically, leaving gaps between
        // rows.
        final GUIHelper.Rect hit = r(isx + 3, y + 1, sw - 6, SET_ROW - 2);
        final Setting s = row.setting();
        if (s == null) { // keybind row
            gui.add(comp(hit)
                    .onDraw((c, rc, hov) -> {
                        rowBg(c, rc, hov);
                        c.text("Bind", rc.x() + 5, rc.y() + 3, TXT_MAIN);
                        // Shows "..." only while capture targets this module's own bind.
                        boolean cap = capturingKey && keybindModule == settingsModule;
                        String kn = cap ? "..." : (settingsModule.getKeyBind() != 0 ? keyName(settingsModule.getKeyBind()) : "None");
                        c.textRight(kn, rc, 5, 3, cap ? ac() : TXT_DIM);
                    })
                    .onClick((b, mx, my) -> {
                        // Capture ends with the next key press or with any click.
                        capturingKey = true; keybindModule = settingsModule;
                        return true;
                    }));
            return SET_ROW;
        }
        if (s.type == Setting.Type.BOOLEAN) {
            gui.add(comp(hit)
                    .onDraw((c, rc, hov) -> {
                        rowBg(c, rc, hov);
                        c.text(s.name, rc.x() + 5, rc.y() + 3, TXT_MAIN);
                        String v = s.asBoolean() ? "ON" : "OFF";
                        c.textRight(v, rc, 5, 3, s.asBoolean() ? 0xFF55FF55 : 0xFFFF5555);
                    })
                    .tooltip(s.description)
                    .onClick((b, mx, my) -> {
                        // Only the left button toggles; the value flips between 1 and 0.
                        if (b == 0) { s.value = s.asBoolean() ? 0 : 1; fire(s); }
                        return true;
                    }));
        } else if (s.type == Setting.Type.MODE) {
            gui.add(comp(hit)
                    .onDraw((c, rc, hov) -> {
                        rowBg(c, rc, hov);
                        c.text(s.name, rc.x() + 5, rc.y() + 3, TXT_MAIN);
                        c.textRight(s.getModeName(), rc, 5, 3, 0xFFCCCCFF);
                    })
                    .tooltip(s.description)
                    .onClick((b, mx, my) -> {
                        // Left click steps forward and any other button back, both wrapping: with
                        // min 0 and max 2, value 2 goes to 0.
                        if (b == 0) s.value = s.value >= s.max ? s.min : s.value + 1;
                        else s.value = s.value <= s.min ? s.max : s.value - 1;
                        fire(s);
                        return true;
                    }));
        } else if (s.type == Setting.Type.KEYBIND) {
            gui.add(comp(hit)
                    .onDraw((c, rc, hov) -> {
                        rowBg(c, rc, hov);
                        c.text(s.name, rc.x() + 5, rc.y() + 3, TXT_MAIN);
                        // Clicking the setting being captured again cancels capture; clicking
                        // another KEYBIND setting moves capture to it.
                        boolean cap = keybindSetting == s;
                        String kn = cap ? "..." : (s.asInt() != 0 ? keyName(s.asInt()) : "None");
                        c.textRight(kn, rc, 5, 3, cap ? ac() : TXT_DIM);
                    })
                    .tooltip(s.description)
                    .onClick((b, mx, my) -> {
                        if (b == 0) {
                            if (keybindSetting == s) { keybindSetting = null; capturingKey = false; }
                            else { capturingKey = true; keybindModule = null; keybindSetting = s; }
                        }
                        return true;
                    }));
        } else if (s.type == Setting.Type.COLOR) {
            final boolean open = pickerOpen(s);
            // While its picker is open the row shows the live picker colour and writes it into the
            // setting every frame, without firing listeners.
            int shown = open ? cpColor() : s.asColor(); // live while dragging the picker
            if (open) s.value = shown;
            gui.add(comp(hit)
                    .onDraw((c, rc, hov) -> {
                        rowBg(c, rc, hov);
                        c.text(s.name, rc.x() + 5, rc.y() + 3, TXT_MAIN);
                        String hex = String.format("#%06X", shown & 0x00FFFFFF);
                        c.text(hex, rc.right() - 36 - c.textWidth(hex) - 4, rc.y() + 3, 0xFFCCCC88);
                        c.swatch(r(rc.right() - 33, rc.y() + 3, 28, 14), shown);
                    })
                    .tooltip(s.description)
                    .onClick((b, mx, my) -> {
                        // A left click on a closed picker loads the four channels from the stored
                        // colour; any other click on the row closes the picker.
                        if (b == 0 && !open) {
                            int cv = s.asColor();
                            cpR = (cv >> 16) & 0xFF; cpG = (cv >> 8) & 0xFF; cpB = cv & 0xFF; cpA = (cv >> 24) & 0xFF;
                            colorPickerOpen = true; colorId = s.id;
                        } else { colorPickerOpen = false; colorId = null; }
                        return true;
                    }));

            if (open) {
                // Picker area sits directly below the row; buildRows already added PICKER_H to
                // this row's height, so the next row starts after it.
                float py = y + SET_ROW;
                gui.add(comp(r(isx + 4, py, sw - 8, PICKER_H))
                        .onDraw((c, rc, hov) -> c.fill(rc, panelCol(PICKER_BG)))
                        .blocking());
                channel(isx, sw, py + 4, "R", () -> cpR, v -> cpR = v, 0xFFCC4444);
                channel(isx, sw, py + 4 + CHAN_ROW, "G", () -> cpG, v -> cpG = v, 0xFF44CC44);
                channel(isx, sw, py + 4 + CHAN_ROW * 2, "B", () -> cpB, v -> cpB = v, 0xFF4466DD);
                channel(isx, sw, py + 4 + CHAN_ROW * 3, "A", () -> cpA, v -> cpA = v, 0xFFBBBBBB);
            }
        } else { // numeric slider
            // Slider bar sits in the lower half of the row, leaving 56 units on the right for the
            // value text.
            final GUIHelper.Rect bar = r(isx + 8, y + ROW_H + 1, sw - 64, 5);
            gui.add(comp(hit)
                    .onDraw((c, rc, hov) -> {
                        rowBg(c, rc, hov);
                        c.text(s.name, rc.x() + 5, rc.y() + 3, TXT_MAIN);
                        // Step of 1 or more shows whole numbers, smaller steps two decimals.
                        String vs = s.step >= 1 ? String.format("%.0f", s.value) : String.format("%.2f", s.value);
                        c.text(vs, bar.right() + 6, rc.y() + 3, 0xFFCCCC88);
                    })
                    .tooltip(s.description)
                    .onClick((b, mx, my) -> {
                        // Right click steps down one step, never below min.
                        if (b == 1) { // right-click steps down
                            s.value = Math.max(s.min, s.value - s.step);
                            fire(s);
                        }
                        return true;
                    }));
            // The first callback writes and fires on every slider change, the second rounds to a
            // multiple of step and clamps (step 0.5, value 1.37 gives 1.5), the third steps down
            // one step.
            gui.slider(bar, s.value, s.min, s.max, SLIDER_BG, ac(),
                    v -> { s.value = v; fire(s); },
                    () -> { s.value = Math.round(s.value / s.step) * s.step;
                            s.value = Math.min(s.max, Math.max(s.min, s.value)); fire(s); },
                    () -> { s.value = Math.max(s.min, s.value - s.step); fire(s); });
        }
        return row.height();
    }

    // One color-picker channel row: label + 0..255 slider + numeric value.
    private void channel(int isx, int sw, float y, String label, IntSupplier get, IntConsumer set, int tint) {
        // A channel value is kept as an int in 0..255, so slider positions are rounded before
        // being stored.
        final GUIHelper.Rect bar = r(chanBarX(isx), y + 5, chanBarW(sw), 4);
        int val = get.getAsInt();
        gui.text(label, isx + 12, y + 2, 0xFF999999);
        gui.slider(bar, val, 0, 255, SLIDER_BG, tint,
                v -> { set.accept((int) Math.round(v)); pushColor(); },
                this::commitColor, null);
        gui.text(String.valueOf(val), bar.right() + 5, y + 2, 0xFFEEEEEE);
    }

    // Bottom bar: search field + Settings, Configs, Cosmetics, Social, Changelog.
    private void bottomBar() {
        float by = field_22790 - BAR_H - 6;
        final GUIHelper.Rect searchR = r(6, by, SEARCH_W, BAR_H);
        gui.add(comp(searchR)
                .onDraw((c, rc, hov) -> {
                    c.panel(rc, panelCol(BG_PANEL), ac());
                    String disp = search.isEmpty() ? "Search..." : search;
                    // Caret blinks on wall-clock time: shown for the first 500 ms of each second
                    // while focused.
                    boolean caret = searchFocused && (System.currentTimeMillis() % 1000) < 500;
                    c.text(disp + (caret ? "_" : ""), rc.x() + 6, rc.y() + (BAR_H - 8) / 2, search.isEmpty() ? TXT_DIM : TXT_MAIN);
                })
                .tooltip("Filters: category: setting: name: desc: enabled:")
                .onClick((b, mx, my) -> {
                    // Any click focuses the field; a right click also clears it.
                    if (b == 1) search = ""; // right-click clears
                    searchFocused = true;
                    return true;
                }));
        // Clear button appears only while there is search text.
        if (!search.isEmpty()) {
            gui.add(comp(r(searchR.right() - 16, by + 3, 12, 12))
                    .onDraw((c, rc, hov) -> c.text("X", rc.x() + 3, rc.y() + 2, hov ? ac() : TXT_DIM))
                    .onClick((b, mx, my) -> { search = ""; return true; }));
        }

        // Fixed-width buttons, 4px apart.
        float x = searchR.right() + 4;
        // Settings toggles the popover and is drawn in the accent colour while open.
        gui.button(r(x, by, BTN_SET_W, BAR_H), "Settings", clientSettingsOpen ? ac() : content(BTN_BG), ac(), TXT_MAIN,
                () -> clientSettingsOpen = !clientSettingsOpen);
        x += BTN_SET_W + 4;
        // Each subscreen gets this screen, and openSubscreen waits for the close fade before
        // showing it.
        gui.button(r(x, by, BTN_CFG_W, BAR_H), "Configs", content(BTN_BG), ac(), TXT_MAIN,
                () -> openSubscreen(new ConfigScreen(this)));
        x += BTN_CFG_W + 4;
        gui.button(r(x, by, BTN_COS_W, BAR_H), "Cosmetics", content(BTN_BG), ac(), TXT_MAIN,
                () -> openSubscreen(new CosmeticsScreen(this)));
        x += BTN_COS_W + 4;
        gui.button(r(x, by, BTN_SOC_W, BAR_H), "Social", content(BTN_BG), ac(), TXT_MAIN,
                () -> openSubscreen(new SocialScreen(this)));
        x += BTN_SOC_W + 4;
        gui.button(r(x, by, BTN_LOG_W, BAR_H), "Changelog", content(BTN_BG), ac(), TXT_MAIN,
                () -> openSubscreen(new ChangelogScreen(this)));
    }

    // Client settings popover and ArrayList editor.
    private void clientSettings() {
        if (!clientSettingsOpen) return;

        float sw = 170, sh = 118;
        // Popover sits just above the bottom bar, never higher than y 2.
        float sx = 6, sy = Math.max(2, field_22790 - BAR_H - 10 - sh);
        final Setting overflow = clickGuiSetting("overflowmode");

        gui.add(comp(r(sx, sy, sw, sh))
                .onDraw((c, rc, hov) -> {
            c.panel(rc, panelCol(new Color(16, 16, 24, 245).getRGB()), ac());
            c.fill(r(rc.x() + 2, rc.y() + 2, rc.w() - 4, 14), panelCol(BG_TITLE));
            c.text("Settings", rc.x() + 6, rc.y() + 4, ac());
            c.text("Theme: " + t().name, rc.x() + 6, rc.y() + 20, TXT_MAIN);
                })
                .blocking());

        float ry = sy + 34;
        gui.add(comp(r(sx + 6, ry, 14, 12))
                .onDraw((c, rc, hov) -> c.text("<", rc.x(), rc.y(), hov ? ac() : TXT_DIM))
                .onClick((b, mx, my) -> { Theme.prev(); return true; }));
        gui.add(comp(r(sx + sw - 20, ry, 14, 12))
                .onDraw((c, rc, hov) -> c.text(">", rc.x(), rc.y(), hov ? ac() : TXT_DIM))
                .onClick((b, mx, my) -> { Theme.next(); return true; }));
        ry += 16;

        if (overflow != null) { // ClickGUI module missing: no overflow toggle
            gui.add(comp(r(sx + 6, ry, sw - 12, 12))
                    .onDraw((c, rc, hov) -> {
                        c.text("Overflow", rc.x(), rc.y(), hov ? ac() : TXT_DIM);
                        String on = expandMode() ? "expand" : "scroll";
                        c.textRight(on, rc, 0, 0, 0xFFCCCCFF);
                    })
                    .tooltip("scroll = one panel, expand = extra panels side by side")
                    .onClick((b, mx, my) -> {
                        // Cycles the overflow mode with wraparound and fires it, then resets
                        // scroll because the layout changes.
                        overflow.value = overflow.value >= overflow.max ? overflow.min : overflow.value + 1;
                        fire(overflow);
                        setScroll = 0;
                        return true;
                    }));
            ry += 14;
        }

        textRow(r(sx + 6, ry, sw - 12, 12), "Reset HUD positions", this::resetHud);
        ry += 14;
        // Re-flows the panels at once, whether or not any overlap.
        textRow(r(sx + 6, ry, sw - 12, 12), "Reset frames", () -> resetPositions(shownCats()));
        ry += 14;
        // Swaps the settings popover for the list editor.
        textRow(r(sx + 6, ry, sw - 12, 12), "Edit List", () -> { listEditorOpen = true; clientSettingsOpen = false; });
    }

    private void textRow(GUIHelper.Rect b, String label, Runnable action) {
        gui.add(comp(b)
                .onDraw((c, rc, hov) -> c.text(label, rc.x(), rc.y(), hov ? ac() : TXT_DIM))
                .onClick((bb, mx, my) -> { action.run(); return true; }));
    }

    // Snap every HUD module's "x"/"y" settings back to their defaults.
    private void resetHud() {
        // Writes the position values directly without firing change listeners; TargetInfo and
        // Keystrokes get y 50 and 100, the rest 4.
        for (String n : calridor.ui.hud.HudManager.MODULES) {
            Module mod = mm().getModule(n);
            if (mod == null) continue;
            Setting hx = mod.getSetting("x");
            Setting hy = mod.getSetting("y");
            if (hx != null) hx.value = 4;
            if (hy != null) hy.value = n.equals("TargetInfo") ? 50 : n.equals("Keystrokes") ? 100 : 4;
        }
    }

    private void listEditor() {
        if (!listEditorOpen) return;
        // List editor fills the window less a 20-unit side margin and 30 units top and bottom.
        float sw = field_22789 - 40, sh = field_22790 - 60;
        float sx = 20, sy = 30;
        gui.add(comp(r(sx, sy, sw, sh))
                .onDraw((c, rc, hov) -> {
            c.panel(rc, panelCol(new Color(16, 16, 24, 245).getRGB()), ac());
            c.fill(r(rc.x() + 2, rc.y() + 2, rc.w() - 4, 16), panelCol(BG_TITLE));
            c.text("ArrayList Editor", rc.x() + 6, rc.y() + 4, ac());
                })
                .blocking());
        gui.add(comp(r(sx + sw - 20, sy + 2, 14, 14))
                .onDraw((c, rc, hov) -> c.text("X", rc.x(), rc.y() + 2, hov ? ac() : TXT_DIM))
                .onClick((b, mx, my) -> { listEditorOpen = false; return true; }));

        // Modules fill a three-column grid row by row, 14 units per row.
        int cols = 3;
        float colW = (sw - 20) / cols;
        float ry = sy + 24, cx = sx + 6;
        int col = 0;
        for (Module m : mm().getModules()) {
            // Modules not visible to the user or hidden in the GUI are left out of the editor.
            if (!m.isVisibleToUser() || m.hiddenInGui()) continue;
            final Module mod = m;
            gui.add(comp(r(cx, ry, colW - 4, 13))
                    .onDraw((c, rc, hov) -> {
                        // Modules outside the list get a zero, fully transparent background; hover
                        // uses a lighter accent.
                        int bg = mod.showInList() ? t().accent.darker().darker().getRGB() : 0;
                        if (hov) bg = t().accent.darker().getRGB();
                        c.fill(rc, bg);
                        c.text(mod.name, rc.x() + 2, rc.y() + 2, mod.showInList() ? TXT_MAIN : TXT_DIM);
                    })
                    .onClick((b, mx, my) -> { mod.setShowInList(!mod.showInList()); return true; }));
            // After the third column, the next entry starts a new row at the left.
            if (++col >= cols) { col = 0; cx = sx + 6; ry += 14; } else cx += colW;
        }
    }

    // Set when a close should hand its animation to CloseOverlay and leave to the game.
    private boolean detachOnClose;

    @Override
    public void method_25419() {
        // The first call starts the close animation and returns; the per-frame method calls the
        // superclass close once it finishes.
        if (!animator.isClosing() && animator.animates()) {
            pendingScreen = null; // fresh close: a stale subscreen must not hijack it
            animator.beginClose();
            // When inputClose is true, the next frame hands the fade to CloseOverlay and leaves at
            // once.
            detachOnClose = GuiAnimator.inputClose();
            return;
        }
        super.method_25419(); // close animation finished or instant-close mode
    }

    @Override
    public boolean method_25402(class_11909 click, boolean isScreen) {
        // While closing, every click is taken and nothing reacts.
        if (animator.isClosing()) return true; // closing: swallow clicks until the fade ends
        // A click during capture cancels it and leaves the binding unchanged.
        if (capturingKey) { capturingKey = false; keybindModule = null; keybindSetting = null; return true; }
        // Click coordinates and button go to the declared widgets first.
        if (gui.mouseClicked(click.comp_4798(), click.comp_4799(), click.method_74245())) return true;
        // A click no widget took closes the popover.
        if (clientSettingsOpen) { clientSettingsOpen = false; return true; } // click-off closes the popover
        return false; // unroutable click: don't close the whole GUI
    }

    @Override
    public boolean method_25403(class_11909 click, double dx, double dy) {
        // Drags, releases and scrolls reach the widgets first, then the superclass.
        if (gui.mouseDragged(click.comp_4798(), click.comp_4799())) return true;
        return super.method_25403(click, dx, dy);
    }

    @Override
    public boolean method_25406(class_11909 click) {
        if (gui.mouseReleased(click.comp_4798(), click.comp_4799())) return true;
        return super.method_25406(click);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (gui.mouseScrolled(mouseX, mouseY, verticalAmount)) return true;
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public boolean method_25400(class_11905 input) {
        if (searchFocused && !capturingKey) {
            // Only printable characters are appended: codes below 0x20 and 0x7F are skipped.
            char c = (char) input.comp_4793();
            if (c >= 0x20 && c != 0x7F) { search += c; return true; }
        }
        return super.method_25400(input);
    }

    @Override
    public boolean method_25404(class_11908 keyInput) {
        if (animator.isClosing()) return true; // closing: swallow keys until the fade ends
        int key = keyInput.comp_4795();
        if (capturingKey) {
            // These three codes clear the binding to 0; any other key code becomes the new
            // binding.
            if (key == 256 || key == 261 || key == 259) {
                if (keybindModule != null) keybindModule.setKeyBind(0);
                else if (keybindSetting != null) keybindSetting.value = 0;
            } else {
                if (keybindModule != null) keybindModule.setKeyBind(key);
                else if (keybindSetting != null) keybindSetting.value = key;
            }
            // Capture always ends after one key, for module and setting targets alike.
            capturingKey = false; keybindModule = null; keybindSetting = null;
            return true;
        }
        // Removes the last search character while search is focused and not empty.
        if (searchFocused && key == 259 && !search.isEmpty()) { search = search.substring(0, search.length() - 1); return true; }
        // Escape closes one layer per press: list editor, popover, picker, search text, settings
        // panel, then the screen.
        if (key == 256) { // escape: innermost state closes first
            if (listEditorOpen) { listEditorOpen = false; return true; }
            if (clientSettingsOpen) { clientSettingsOpen = false; return true; }
            if (colorPickerOpen) { colorPickerOpen = false; colorId = null; return true; }
            if (!search.isEmpty()) { search = ""; return true; }
            if (settingsModule != null) { closeSettings(); return true; }
            // Closing: persist the final layout.
            CalridorClient.getInstance().getConfigManager().autoSave();
            method_25419(); // then the screen (fade inside)
            return true;
        }
        return super.method_25404(keyInput);
    }

    /**
     * Codes 65 to 90 show as their uppercase ASCII letter, a few named keys get labels, and any
     * other code shows as K plus its number, so 300 gives "K300".
     */
    private String keyName(int k) {
        if (k >= 65 && k <= 90) return String.valueOf((char) k);
        if (k == 340) return "LSHIFT"; if (k == 344) return "RSHIFT";
        if (k == 341) return "LCTRL"; if (k == 345) return "RCTRL";
        if (k == 342) return "LALT"; if (k == 346) return "RALT";
        if (k == 257) return "ENTER"; if (k == 32) return "SPACE";
        if (k == 258) return "TAB"; if (k == 280) return "CAPS";
        return "K" + k;
    }
}
