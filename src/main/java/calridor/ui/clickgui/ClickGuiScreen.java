/*
 * Builds a centred module-control panel: a header with buttons, a category sidebar, a scrollable
 * module list and a search bar above it, plus optional pop-outs for one module's settings, quick
 * configs, client settings and a list editor. On each call of method_25394 every widget is
 * declared afresh as a GUIHelper component with draw, click and scroll callbacks, and the input
 * methods pass mouse events to GUIHelper, which dispatches them to those callbacks. The fields
 * carry state between passes: selected category, search text re-parsed into a query each pass,
 * scroll offsets, the module whose settings are open, the color picker's working channels and the
 * target of a key capture. Each widget is drawn under a GuiAnimator frame, and closing runs the
 * animator's close first, with method_25394 completing the screen change only once it reports
 * done. Escape peels back one open layer per press before it closes the screen.
 */
package calridor.ui.clickgui;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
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

import org.joml.Matrix3x2fStack;

import calridor.CalridorClient;
import calridor.config.ConfigManager;
import calridor.module.Category;
import calridor.module.Module;
import calridor.module.ModuleManager;
import calridor.module.Setting;
import calridor.module.misc.GhostMode;
import calridor.ui.hud.HudManager;

public class ClickGuiScreen extends class_437 {

    /**
     * Layout sizes in pixels. SET_ROW is the height of one settings row and PICKER_H is added to a
     * color row while its picker is open, so changing either moves every row below it and changes
     * the settings scroll range; four CHAN_ROW steps plus the 4 px top margin have to fit inside
     * PICKER_H.
     */
    private static final int SIDEBAR_W = 70;
    private static final int CONFIG_W = 90;
    private static final int CAT_H = 20;
    private static final int ROW_H = 16;
    private static final int SET_ROW = 22;
    private static final int SET_W = 180;
    private static final int SEARCH_H = 18;
    private static final int CHAN_ROW = 15;
    private static final int PICKER_H = 68;
    private static final int COL_GAP = 4;
    private static final int PANEL_PAD = 24;
    private static final int HEAD_H = 18;

    /**
     * Base steps for the sequential animation order: animStep returns the base plus (index + 1) *
     * ROW_STEP, so the third sidebar category (index 2) gets 1 + 0.9 = 1.9 while module rows start
     * at 3.3, staggering the groups.
     */
    private static final float G_HEADER = 0f;
    private static final float G_SIDEBAR = 1f;
    private static final float G_LIST = 3f;
    private static final float G_PANEL = 6f;
    private static final float G_POPUP = 7f;
    private static final float ROW_STEP = 0.3f;

    /**
     * ARGB colors; the ones built from Color keep their own alpha in the top byte, which content
     * and panelCol replace in clean mode.
     */
    private static final int TXT_MAIN = 0xFFEEEEEE;
    private static final int TXT_DIM = 0xFF999999;
    private static final int MOD_OFF = new Color(30, 30, 38, 200).getRGB();
    private static final int MOD_HOVER = new Color(50, 50, 60, 235).getRGB();
    private static final int SET_BG = new Color(20, 20, 28, 240).getRGB();
    private static final int SET_HOVER = new Color(42, 42, 52, 235).getRGB();
    private static final int SLIDER_BG = new Color(34, 34, 42, 255).getRGB();
    private static final int BG_PANEL = new Color(14, 14, 22, 245).getRGB();
    private static final int BG_TITLE = new Color(18, 18, 28, 250).getRGB();
    private static final int PICKER_BG = new Color(10, 10, 18, 250).getRGB();
    private static final int BTN_BG = new Color(40, 40, 50, 255).getRGB();

    private final GUIHelper gui = new GUIHelper();
    private final GuiAnimator animator = new GuiAnimator();
    /**
     * Guards the main open animation so method_25426 plays it only on the first call or after
     * returning from a subscreen.
     */
    private boolean opened;
    private boolean returningFromSubscreen;
    /**
     * Screen to switch to once the close animation started by openSubscreen has finished; cleared
     * on every switch and on an explicit close.
     */
    private class_437 pendingScreen;
    /**
     * Set by method_25419 from GuiAnimator.inputClose(); the next method_25394 pass hands the
     * running animation to CloseOverlay instead of finishing it here.
     */
    private boolean detachOnClose;

    /**
     * Separate animators let the settings panel and popups replay their own opening each time they
     * appear; their frames are combined with panelBase and popupBase, which hold the main
     * animator's frame for the current pass, so they still fade with the whole screen.
     */
    private final GuiAnimator panelAnim = new GuiAnimator();
    private final GuiAnimator popupAnim = new GuiAnimator();
    private GuiAnimator.Frame panelBase = GuiAnimator.Frame.IDENTITY;
    private GuiAnimator.Frame popupBase = GuiAnimator.Frame.IDENTITY;

    /**
     * Static so the category survives between instances; it is stored only when Escape closes the
     * screen, and starts as the first category GhostMode shows.
     */
    private static Category lastCategory = defaultCat();
    private Category selectedCategory = lastCategory;

    /**
     * Recomputed at the start of each method_25394 pass before any widget is declared; the
     * sidebar, list, settings anchor and popups all position themselves from it.
     */
    private int panelX, panelY, panelW, panelH;

    /**
     * null means no settings panel. setX and setY are the eased panel position, and setScroll is a
     * pixel offset held between minus the overflow and zero.
     */
    private Module settingsModule;
    private float setX, setY;
    private int setScroll;

    /**
     * Working copy of the color being edited, each channel 0 to 255; colorId names the setting of
     * settingsModule it belongs to.
     */
    private boolean colorPickerOpen;
    private String colorId;
    private int cpR, cpG, cpB, cpA;

    /**
     * The click handlers aim a capture at keybindModule (the Bind row) or keybindSetting (a
     * KEYBIND setting); method_25404 checks the module first and writes the next key there.
     */
    private boolean capturingKey;
    private Module keybindModule;
    private Setting keybindSetting;

    private boolean configOpen;
    private boolean clientSettingsOpen;
    private boolean listEditorOpen;
    private int scrollY;
    private String search = "";
    private boolean searchFocused = true;
    private ModuleSearch.Query query = ModuleSearch.empty();

    /**
     * A null setting marks the Bind row; height includes PICKER_H when that color setting's picker
     * is open.
     */
    private record Row(Setting setting, int height) {
    }

    /**
     * The category travels with the module because search results mix modules from every shown
     * category.
     */
    private record Entry(Module module, Category cat) {
    }

    public ClickGuiScreen() {
        super(class_2561.method_43470("Calridor"));
    }

    /**
     * The first call starts the open animation; later calls replay it only when openSubscreen set
     * returningFromSubscreen, and they clear any pendingScreen left from that switch.
     */
    @Override
    protected void method_25426() {
        super.method_25426();

        if (!opened) {
            animator.open();
            opened = true;
        } else if (returningFromSubscreen) {
            returningFromSubscreen = false;
            pendingScreen = null;

            animator.open();
        }
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    /**
     * Runs once when the class initialises; falls back to COMBAT if GhostMode hides every
     * category.
     */
    private static Category defaultCat() {
        for (Category c : Category.values()) {
            if (GhostMode.isCategoryShown(c))
                return c;
        }
        return Category.COMBAT;
    }

    private Theme t() {
        return Theme.current;
    }

    private int ac() {
        return t().accent.getRGB();
    }

    private class_327 tr() {
        return class_310.method_1551().field_1772;
    }

    private ModuleManager mm() {
        return CalridorClient.getInstance().getModuleManager();
    }

    /**
     * Looks up a setting on the module named "ClickGUI"; returns null when either the module or
     * the setting is missing, and every caller then uses a default.
     */
    private Setting clickGuiSetting(String id) {
        Module m = mm().getModule("ClickGUI");
        return m == null ? null : m.getSetting(id);
    }

    private boolean isClean() {
        Setting s = clickGuiSetting("clean");
        return s != null && s.asBoolean();
    }

    /**
     * Clamps the setting to 0..255, so 300 becomes 255 and -5 becomes 0; a missing setting yields
     * def unchanged.
     */
    private int getAlpha(String id, int def) {
        Setting s = clickGuiSetting(id);
        return s != null ? Math.max(0, Math.min(255, (int) s.value)) : def;
    }

    /**
     * Prefers the mode name and compares it to "expand" ignoring case; if getModeName throws or
     * returns null it falls back to the raw value, so 1.0 counts as expand and 0.0 as scroll.
     */
    private boolean expandMode() {
        Setting s = clickGuiSetting("overflowmode");
        if (s == null)
            return false;
        try {
            String mode = s.getModeName();
            if (mode != null)
                return mode.equalsIgnoreCase("expand");
        } catch (Throwable ignored) {
        }
        return s.value >= 1.0;
    }

    /**
     * In clean mode the color's alpha is replaced by the mainopacity setting (default 40);
     * otherwise the color passes through untouched. panelCol does the same with panelopacity
     * (default 20).
     */
    private int content(int color) {
        return isClean() ? GUIHelper.withAlpha(color, getAlpha("mainopacity", 40)) : color;
    }

    private int panelCol(int color) {
        return isClean() ? GUIHelper.withAlpha(color, getAlpha("panelopacity", 20)) : color;
    }

    /**
     * Puts the opacity in the top byte over a fixed dark RGB; with the default 40 (0x28) the
     * result is 0x2808080E.
     */
    private int bgMain() {
        return Math.min(255, getAlpha("mainopacity", 40)) << 24 | 0x08080e;
    }

    private static GUIHelper.Rect r(float x, float y, float w, float h) {
        return GUIHelper.Rect.of(x, y, w, h);
    }

    private static GUIHelper.Component comp(GUIHelper.Rect bounds) {
        return new GUIHelper.Component(bounds);
    }

    /**
     * Swallows any Throwable from the change listeners so a failing one cannot abort the rest of
     * the pass or the click handling.
     */
    private void fire(Setting s) {
        try {
            s.fireOnChange();
        } catch (Throwable ignored) {
        }
    }

    private Category[] shownCats() {
        return Arrays.stream(Category.values()).filter(GhostMode::isCategoryShown).toArray(Category[]::new);
    }

    /**
     * With SPATIAL order the step comes from the widget's position on screen; otherwise index -1
     * yields exactly the section base, used for each group's background, and rows follow in
     * ROW_STEP increments.
     */
    private float animStep(float section, int index, float x, float y) {
        if (animator.order() == GuiAnimator.Order.SPATIAL)
            return animator.spatialStep(x, y, field_22789, field_22790);
        return section + (index + 1) * ROW_STEP;
    }

    /**
     * Mixes section and row into one int per widget; for example seed(2, 3) = 262 + 51 + 7 = 320
     * and seed(0, -1) = -17 + 7 = -10.
     */
    private static int seed(int section, int row) {
        return section * 131 + row * 17 + 7;
    }

    /**
     * Identity frames short-circuit; otherwise alphas and scales multiply, offsets add and the
     * larger chroma wins, so alphas 0.5 and 0.8 give 0.4.
     */
    private static GuiAnimator.Frame combine(GuiAnimator.Frame a, GuiAnimator.Frame b) {
        if (a.isIdentity())
            return b;
        if (b.isIdentity())
            return a;
        return new GuiAnimator.Frame(a.alpha() * b.alpha(), a.scale() * b.scale(),
                a.offsetX() + b.offsetX(), a.offsetY() + b.offsetY(),
                Math.max(a.chroma(), b.chroma()));
    }

    /**
     * Unlike animStep there is no section base, so child index 0 starts at step 0 of the child
     * animator.
     */
    private float childStep(GuiAnimator a, int index, float x, float y) {
        if (a.order() == GuiAnimator.Order.SPATIAL)
            return a.spatialStep(x, y, field_22789, field_22790);
        return index * ROW_STEP;
    }

    /**
     * The child frame comes from panelAnim with seeds from 9100 upward, and combining it with
     * panelBase keeps the panel under the main open or close animation.
     */
    private void setPanelFrame(int index, float x, float y) {
        gui.setFrame(combine(panelBase, panelAnim.frame(childStep(panelAnim, index, x, y), 9100 + index)));
    }

    private void setPopupFrame(int index, float x, float y) {
        gui.setFrame(combine(popupBase, popupAnim.frame(childStep(popupAnim, index, x, y), 9200 + index)));
    }

    /**
     * returningFromSubscreen makes method_25426 replay the open animation when this screen comes
     * back. If the animator animates and is not already closing, the switch is deferred until the
     * close finishes; otherwise method_1507 runs at once.
     */
    private void openSubscreen(class_437 next) {
        returningFromSubscreen = true;
        if (animator.animates() && !animator.isClosing()) {
            // the switch happens in render once the close animation has finished
            pendingScreen = next;
            animator.beginClose();
        } else {
            field_22787.method_1507(next);
        }
    }

    /**
     * With an empty query only the selected category is listed; otherwise every shown category is
     * searched in Category order. GhostMode-hidden modules are skipped in both cases.
     */
    private List<Entry> listEntries() {
        List<Entry> out = new ArrayList<>();
        if (query.isEmpty()) {
            for (Module m : mm().getModules(selectedCategory)) {
                if (GhostMode.isModuleShown(m))
                    out.add(new Entry(m, selectedCategory));
            }
            return out;
        }
        for (Category c : shownCats()) {
            for (Module m : mm().getModules(c)) {
                if (GhostMode.isModuleShown(m) && ModuleSearch.matches(query, m, c))
                    out.add(new Entry(m, c));
            }
        }
        return out;
    }

    private List<Setting> visibleSettings() {
        return settingsModule.getSettings().stream().filter(Setting::isVisible).toList();
    }

    /**
     * Matched by id, so the picker belongs to a setting of the module whose panel is open.
     */
    private boolean pickerOpen(Setting s) {
        return s.type == Setting.Type.COLOR && colorPickerOpen && s.id.equals(colorId);
    }

    /**
     * Packs the channels as ARGB; A 255, R 16, G 32, B 64 gives 0xFF102040. Relies on each channel
     * being within 0..255.
     */
    private int cpColor() {
        return (cpA << 24) | (cpR << 16) | (cpG << 8) | cpB;
    }

    /**
     * Writes the color during a slider move without firing listeners; commitColor fires them once,
     * from the slider's second callback.
     */
    private void pushColor() {
        if (settingsModule == null || colorId == null)
            return;

        Setting s = settingsModule.getSetting(colorId);
        if (s != null)
            s.value = cpColor();
    }

    private void commitColor() {
        if (settingsModule == null || colorId == null)
            return;
        Setting s = settingsModule.getSetting(colorId);
        if (s != null)
            fire(s);
    }

    /**
     * With isx 100 the channel bars start at 126, and with sw 180 they are 180 - 22 - 4 - 36 = 118
     * wide, leaving room for the number drawn to their right.
     */
    private int chanBarX(int isx) {
        return isx + SET_ROW + 4;
    }

    private int chanBarW(int sw) {
        return sw - SET_ROW - 4 - 36;
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        // Without a module manager nothing can be listed, so the screen closes itself before
        // drawing.
        if (mm() == null) {
            method_25419();
            return;
        }

        // The return skips declaring widgets for a screen that is being replaced while
        // CloseOverlay plays the rest of the fade.
        if (detachOnClose) {
            detachOnClose = false;
            CloseOverlay.begin(this, animator);
            field_22787.method_1507(null);
            return;
        }

        // Completes a deferred close: either the subscreen stored by openSubscreen, or
        // super.method_25419, which skips this class's animated close.
        if (animator.isClosing() && animator.isDone()) {
            if (pendingScreen != null) {
                class_437 next = pendingScreen;
                pendingScreen = null;
                field_22787.method_1507(next);
            } else {
                super.method_25419();
            }
            return;
        }

        // Re-parsed every pass so the list, header and highlights follow what was typed since the
        // last pass.
        query = ModuleSearch.parse(search);
        gui.begin(ctx, mouseX, mouseY, delta);

        Category[] cats = shownCats();
        // Each category takes CAT_H plus a 1 px gap. With 6 shown categories: 6 * 21 + 4 = 130,
        // raised to 220, plus 4 gives a 224 px panel, centred and lifted 30 px.
        int sidebarH = cats.length * (CAT_H + 1) + 4;
        int totalH = Math.max(sidebarH, 220) + 4;
        panelW = 316;
        panelX = (field_22789 - panelW) / 2;
        panelY = (field_22790 - totalH) / 2 - 30;
        panelH = totalH;

        // The background alpha follows the fade; alpha 40 at fade 0.5 becomes 20.
        int bg = isClean() ? bgMain() : t().bg.getRGB();
        int bgAlpha = (int) (((bg >>> 24) & 0xFF) * animator.fade());
        ctx.method_25294(0, 0, field_22789, field_22790, GUIHelper.withAlpha(bg, bgAlpha));
        Twin.draw(ctx, field_22789, field_22790, animator.fade());

        // popupBase must be assigned before configPanel, because every setPopupFrame call inside
        // it combines with that value.
        if (configOpen) {
            popupBase = animator.frame(
                    animStep(G_PANEL, -1, panelX + panelW + CONFIG_W / 2f, panelY + HEAD_H),
                    seed(3, 1));
            configPanel();
        }

        // The header, sidebar and list share the main panel's centre as origin; the settings panel
        // and popups set their own origins later in the pass.
        gui.setOrigin(panelX + panelW / 2f, panelY + panelH / 2f);

        gui.setFrame(animator.frame(
                animStep(G_HEADER, -1, panelX + panelW / 2f, panelY), seed(0, -1)));
        header();

        sidebar(cats);

        moduleList();

        gui.setFrame(animator.frame(
                animStep(G_HEADER, -1, panelX + panelW / 2f, Math.max(2, panelY - SEARCH_H - 6)),
                seed(0, 1)));
        searchBar();

        // panelBase likewise has to be set before settingsPanel reads it through setPanelFrame.
        if (settingsModule != null) {
            panelBase = animator.frame(
                    animStep(G_PANEL, -1, panelX + panelW - SET_W / 2f, panelY + panelH),
                    seed(3, -1));
            settingsPanel();
        }

        // Both calls run whenever either flag is set; each returns early unless its own flag is
        // set, and they share this popupBase.
        if (clientSettingsOpen || listEditorOpen) {
            popupBase = animator.frame(
                    animStep(G_POPUP, -1, field_22789 / 2f, field_22790 / 2f),
                    seed(4, -1));
            clientSettings();
            listEditor();
        }

        // These overlays get only the fade as alpha, with scale 1 and no offset; clearFrame comes
        // before the tooltip so it is drawn without any frame.
        gui.setFrame(new GuiAnimator.Frame(animator.fade(), 1f, 0f, 0f));
        hudOverlays();
        changelogTab();
        gui.clearFrame();
        gui.renderTooltip();

        HudManager hudElements = CalridorClient.getInstance().getHudManager();
        if (hudElements != null)
            hudElements.renderPreview(ctx, class_310.method_1551().field_1772);
    }

    /**
     * The header is blocking, and its buttons sit at fixed offsets of 180, 144, 72 and 36 px from
     * the panel's right edge, each 30 px wide. While searching the title grows, so the dim text
     * after it moves 46 px right.
     */
    private void header() {
        gui.add(comp(r(panelX, panelY, panelW, HEAD_H)).onDraw((g, b, hv) -> {
            g.fill(b, content(t().sidebarBg.darker().getRGB()));
            String title = query.isEmpty() ? "Calridor" : "Calridor  |  search ";
            g.text(title, b.x() + 6, b.y() + 4, ac());
            g.text("| v1.3.262", b.x() + 64 + (query.isEmpty() ? 0 : 46), b.y() + 4, TXT_DIM);
        }).blocking());

        gui.add(comp(r(panelX + panelW - 180, panelY + 2, 30, 15)).onDraw((g, b, hv) -> {
            g.fill(b, hv ? ac() : content(BTN_BG));
            g.textCentered("Soc", b, TXT_MAIN);
        }).tooltip("Social: friends, DMs, groups, configs").onClick((btn, mx, my) -> {
            if (btn == 0)
                openSubscreen(new SocialScreen(this));
            return true;
        }));

        gui.add(comp(r(panelX + panelW - 144, panelY + 2, 30, 15)).onDraw((g, b, hv) -> {
            g.fill(b, hv ? ac() : content(BTN_BG));
            g.textCentered("Cos", b, TXT_MAIN);
        }).tooltip("Cosmetics / capes").onClick((btn, mx, my) -> {
            if (btn == 0)
                openSubscreen(new CosmeticsScreen(this));
            return true;
        }));

        gui.add(comp(r(panelX + panelW - 72, panelY + 2, 30, 15)).onDraw((g, b, hv) -> {
            g.fill(b, hv ? ac() : content(BTN_BG));
            // Takes the first three characters of the theme name, so every theme name needs at
            // least three.
            g.textCentered(t().name.substring(0, 3), b, TXT_MAIN);
        }).tooltip("Theme: " + t().name).onClick((btn, mx, my) -> {
            if (btn == 0)
                Theme.next();
            else
                Theme.prev();
            return true;
        }));

        gui.add(comp(r(panelX + panelW - 36, panelY + 2, 30, 15)).onDraw((g, b, hv) -> {
            g.fill(b, hv ? ac() : content(BTN_BG));
            g.textCentered("Cfg", b, TXT_MAIN);
        }).tooltip("Left click: config screen. Right click: quick config list").onClick((btn, mx, my) -> {
            // Left click opens ConfigScreen; any other button toggles the quick config list and
            // replays the popup animation when it opens.
            if (btn == 0)
                openSubscreen(new ConfigScreen(this));
            else {
                configOpen = !configOpen;
                if (configOpen)
                    popupAnim.open();
            }
            return true;
        }));
    }


    /**
     * A vertical tab on the right edge, 14 px wide and as tall as the label's width plus 16,
     * centred vertically and kept at x of at least 0.
     */
    private void changelogTab() {
        final String label = "Changelog";

        final int tabW = 14;
        final int tabH = tr().method_1727(label) + 16;

        final int tabX = Math.max(0, field_22789 - tabW - 2);
        final int tabY = field_22790 / 2 - tabH / 2;

        final float fade = animator.fade();

        gui.add(comp(r(tabX, tabY, tabW, tabH)).onDraw((g, b, hv) -> {
            g.fill(b, hv ? content(BTN_BG) : content(new Color(16, 16, 24, 220).getRGB()));
            g.border(b, GUIHelper.withAlpha(ac(), hv ? 210 : 90));
            g.fill(r(b.x(), b.y(), 2, b.h()), GUIHelper.withAlpha(ac(), hv ? 255 : 140));

            // label runs bottom-to-top along the tab
            Matrix3x2fStack m = g.ctx().method_51448();
            m.pushMatrix();
            // Moving to the bottom-left of the tab before the quarter-turn makes the text run
            // upward from there; pushMatrix and popMatrix keep the transform off later drawing.
            // The text goes through ctx directly, so its alpha is scaled by the captured fade.
            m.translate(b.x() + 2.5f, b.y() + b.h() - 8);
            m.rotate(-(float) Math.PI / 2f);
            g.ctx().method_25303(tr(), label, 0, 0, GUIHelper.withAlpha(ac(), (int) (255 * fade)));
            m.popMatrix();
        }).tooltip("Changelog: release notes for every version").onClick((btn, mx, my) -> {
            if (btn == 0)
                openSubscreen(new ChangelogScreen(this));
            return true;
        }));
    }

    /**
     * railX is the sidebar centre, used as the spatial animation point for every category row.
     */
    private void sidebar(Category[] cats) {
        float railX = panelX + SIDEBAR_W / 2f;
        gui.setFrame(animator.frame(animStep(G_SIDEBAR, -1, railX, panelY + HEAD_H), seed(1, -1)));
        gui.add(comp(r(panelX, panelY + HEAD_H, SIDEBAR_W, panelH - HEAD_H))
                .onDraw((g, b, hv) -> g.fill(b, content(t().sidebarBg.getRGB()))).blocking());

        float sy = panelY + HEAD_H + 2;
        for (int i = 0; i < cats.length; i++) {
            Category cat = cats[i];
            gui.setFrame(animator.frame(animStep(G_SIDEBAR, i, railX, sy), seed(1, i)));
            gui.add(comp(r(panelX + 2, sy, SIDEBAR_W - 4, CAT_H)).onDraw((g, b, hv) -> {
                // The highlight is dropped while a search is active because results then span all
                // categories.
                boolean sel = cat == selectedCategory && query.isEmpty();
                g.fill(b, sel ? content(t().catActive.getRGB()) : content(t().catBg.getRGB()));
                if (sel)
                    g.fill(r(b.x(), b.y(), 4, b.h()), ac());
                g.text(cat.displayName, b.x() + 8, b.y() + 5,
                        (sel ? t().accent : new Color(150, 150, 150)).getRGB());
            }).onClick((btn, mx, my) -> {
                // Picking a category also closes any settings panel, clears the search and resets
                // the list scroll.
                selectedCategory = cat;
                settingsModule = null;
                search = "";
                scrollY = 0;
                return true;
            }));
            sy += CAT_H + 1;
        }

        // The Settings button follows the last category in the stagger (index cats.length) and is
        // pinned to the panel bottom rather than placed after the categories.
        gui.setFrame(animator.frame(
                animStep(G_SIDEBAR, cats.length, railX, sidebarBottomY()),
                seed(1, cats.length)));
        gui.add(comp(r(panelX + 2, sidebarBottomY(), SIDEBAR_W - 4, CAT_H)).onDraw((g, b, hv) -> {
            g.fill(b, hv ? content(t().catActive.getRGB()) : content(t().catBg.getRGB()));
            g.textCentered("Settings", b, clientSettingsOpen ? ac() : TXT_DIM);
        }).onClick((btn, mx, my) -> {
            clientSettingsOpen = !clientSettingsOpen;
            if (clientSettingsOpen)
                popupAnim.open();
            return true;
        }));
    }

    private int sidebarBottomY() {
        return panelY + panelH - CAT_H - 2;
    }

    /**
     * The first ROW_H of the list area holds the heading and count. With a 224 px panel the rows
     * get 206 - 16 = 190 px; 20 modules need 320, so maxScroll is 130 and scrollY is held between
     * -130 and 0.
     */
    private void moduleList() {
        List<Entry> entries = listEntries();
        int plX = panelX + SIDEBAR_W + 1, plY = panelY + HEAD_H;
        int plW = panelW - SIDEBAR_W - 1, plH = panelH - HEAD_H;
        int listTop = plY + ROW_H;
        int listBot = plY + plH;
        int maxScroll = Math.max(0, entries.size() * ROW_H - (listBot - listTop));

        if (scrollY > 0)
            scrollY = 0;
        if (scrollY < -maxScroll)
            scrollY = -maxScroll;
        final int clamped = scrollY;

        float listX = plX + plW / 2f;
        float bgStep = animStep(G_LIST, -1, listX, plY);
        gui.setFrame(animator.frame(bgStep, seed(2, -1)));
        gui.add(comp(r(plX, plY, plW, plH)).onDraw((g, b, hv) -> {
            g.fill(b, content(t().panelBg.getRGB()));
            String head = query.isEmpty() ? selectedCategory.displayName : "Results";
            g.text(head, b.x() + 6, b.y() + 3, ac());
            String count = String.valueOf(entries.size());
            g.text(count, b.right() - g.textWidth(count) - 6, b.y() + 3, TXT_DIM);
        }).blocking().onScroll((amount, mx, my) -> {
            // The wheel handler moves 16 px per unit without clamping; the next pass clamps before
            // drawing.
            scrollY += (int) (amount * ROW_H);
            return true;
        }));

        // The scissor hides rows scrolled above or below the visible list area.
        gui.pushScissor(r(plX, listTop, plW, listBot - listTop));
        float y = listTop + clamped;
        for (int i = 0; i < entries.size(); i++) {
            Entry e = entries.get(i);
            Module mod = e.module();
            gui.setFrame(animator.frame(animStep(G_LIST, i, listX, y), seed(2, i)));
            gui.add(comp(r(plX + 2, y, plW - 4, ROW_H)).onDraw((g, b, hv) -> {
                // The open settings module's color overrides both hover and enabled coloring.
                int bg = hv ? content(MOD_HOVER)
                        : mod.isEnabled() ? content(t().accent.darker().darker().getRGB()) : content(MOD_OFF);
                if (mod == settingsModule)
                    bg = panelCol(new Color(42, 42, 62, 235).getRGB());
                g.fill(b, bg);
                g.text(mod.name, b.x() + 4, b.y() + 2, mod.isEnabled() ? ac() : TXT_DIM);

                // Laid out right to left: the 9 px checkbox, then the key name if one is bound,
                // then the category name when searching.
                float rightEdge = b.right() - 18;
                if (mod.getKeyBind() != 0) {
                    String kn = keyName(mod.getKeyBind());
                    rightEdge -= (g.textWidth(kn) + 4);
                    g.text(kn, rightEdge, b.y() + 2, TXT_DIM);
                }
                if (!query.isEmpty()) {
                    String cn = e.cat().displayName;
                    g.text(cn, rightEdge - g.textWidth(cn) - 6, b.y() + 2, TXT_DIM);
                }

                GUIHelper.Rect box = r(b.right() - 16, b.y() + 3, 9, 9);
                g.fill(box, 0xFF000000);
                if (mod.isEnabled())
                    g.fill(box.inset(1), ac());
            }).tooltip(mod.description).onClick((btn, mx, my) -> {
                // Left click toggles the module; any other button opens its settings, or closes
                // them if they are already open.
                if (btn == 0)
                    mod.toggle();
                else
                    openSettings(mod);
                return true;
            }));
            y += ROW_H;
        }
        gui.popScissor();

        gui.setFrame(animator.frame(bgStep, seed(2, -1)));
        if (maxScroll > 0) {
            float trackH = listBot - listTop;
            // Knob height is the visible share of the content, at least 12 px. With a 190 px track
            // and maxScroll 130: 190 * 190 / 320 ≈ 112.8, and at scroll -65 the knob sits (190 -
            // 112.8) * 0.5 ≈ 38.6 px down.
            float knobH = Math.max(12f, trackH * (trackH / (trackH + maxScroll)));
            float knobY = listTop + (trackH - knobH) * ((float) (-clamped) / maxScroll);
            gui.fill(r(plX + plW - 3, listTop, 2, trackH), 0x40FFFFFF);
            gui.fill(r(plX + plW - 3, knobY, 2, knobH), ac());
        }
    }

    /**
     * Full panel width, placed above the panel and kept at least 2 px from the top.
     */
    private void searchBar() {
        float sw = panelW;
        float sx = panelX;
        float sy = Math.max(2, panelY - SEARCH_H - 6);
        GUIHelper.Rect box = r(sx, sy, sw, SEARCH_H);
        gui.add(comp(box).onDraw((g, b, hv) -> {
            g.panel(b, panelCol(BG_PANEL), ac());
            String label = search.isEmpty() ? "search..." : search;
            // The caret shows during the first half of every wall-clock second.
            boolean caret = searchFocused && (System.currentTimeMillis() % 1000) < 500;
            g.text(label + (caret ? "_" : ""), b.x() + 6, b.y() + 5,
                    search.isEmpty() ? TXT_DIM : TXT_MAIN);
        }).tooltip("Filters: category: setting: name: desc: enabled:").onClick((btn, mx, my) -> {
            // Right click clears the text; any click focuses the field and resets the list scroll.
            if (btn == 1)
                search = "";
            searchFocused = true;
            scrollY = 0;
            return true;
        }));
        if (!search.isEmpty()) {
            gui.add(comp(r(box.right() - 16, sy + 3, 12, 12))
                    .onDraw((g, b, hv) -> g.text("X", b.x() + 3, b.y() + 2, hv ? ac() : TXT_DIM))
                    .onClick((btn, mx, my) -> {
                        search = "";
                        scrollY = 0;
                        return true;
                    }));
        }
    }

    /**
     * Opening a module resets the picker and scroll and replays the panel animation; setX and setY
     * are kept, so the panel eases from where it last stood.
     */
    private void openSettings(Module m) {
        if (settingsModule == m) {
            closeSettings();
            return;
        }
        settingsModule = m;
        colorPickerOpen = false;
        colorId = null;
        setScroll = 0;
        panelAnim.open();
    }

    private void closeSettings() {
        settingsModule = null;
        colorPickerOpen = false;
        colorId = null;
        setScroll = 0;
    }

    /**
     * The Bind row comes first, followed by the module's visible settings in their own order.
     */
    private List<Row> buildRows() {
        List<Row> rows = new ArrayList<>();
        rows.add(new Row(null, SET_ROW));
        for (Setting s : visibleSettings())
            rows.add(new Row(s, SET_ROW + (pickerOpen(s) ? PICKER_H : 0)));
        return rows;
    }

    /**
     * Aligns the block's right edge 2 px inside the main panel's right edge and its bottom with
     * the panel bottom, then clamps to the screen. With panelX 100, panelW 316 and width 180, x =
     * 234.
     */
    private float[] anchor(int totalW, int totalH) {
        float x = panelX + panelW - totalW - 2;
        float y = panelY + panelH - totalH;

        x = Math.max(0, Math.min(field_22789 - totalW, x));
        y = Math.max(0, Math.min(field_22790 - totalH, y));
        return new float[] { x, y };
    }

    /**
     * Each call closes 30% of the remaining gap and snaps when under half a pixel, so a move from
     * 0 to 100 goes 30, 51, 65.7 and so on, once per pass.
     */
    private void ease(float[] tgt) {
        setX += (tgt[0] - setX) * 0.3f;
        setY += (tgt[1] - setY) * 0.3f;
        if (Math.abs(tgt[0] - setX) < 0.5f)
            setX = tgt[0];
        if (Math.abs(tgt[1] - setY) < 0.5f)
            setY = tgt[1];
    }

    /**
     * Clears the selection when GhostMode hides the module or it has no settings, so a stale panel
     * is not drawn.
     */
    private void settingsPanel() {
        if (settingsModule == null)
            return;
        if (!GhostMode.isModuleShown(settingsModule) || settingsModule.getSettings().isEmpty()) {
            settingsModule = null;
            return;
        }
        List<Row> rows = buildRows();
        if (expandMode())
            renderExpanded(rows);
        else
            renderScrolling(rows);
    }

    /**
     * The full height is PANEL_PAD plus every row; the Bind row and five settings give 24 + 132 =
     * 156. Height is capped at the screen height minus 8, and the excess becomes the scroll range.
     */
    private void renderScrolling(List<Row> rows) {
        int sw = SET_W, full = PANEL_PAD;
        for (Row row : rows)
            full += row.height();
        int sh = Math.min(full, field_22790 - 8);
        ease(anchor(sw, sh));

        int isx = Math.max(0, Math.min(field_22789 - sw, (int) setX));
        int isy = Math.max(0, Math.min(field_22790 - sh, (int) setY));
        float cx = isx + sw / 2f, cy = isy + sh / 2f;
        gui.setOrigin(cx, cy);

        int maxScroll = Math.max(0, full - sh);
        if (setScroll > 0)
            setScroll = 0;
        if (setScroll < -maxScroll)
            setScroll = -maxScroll;

        setPanelFrame(0, cx, cy);
        gui.add(comp(r(isx, isy, sw, sh)).onDraw((g, b, hv) -> panelFrame(g, b, settingsModule.name)).blocking()
                .onScroll((amount, mx, my) -> {
                    // Clamped here as well as in the pass, since several wheel events can arrive
                    // before the next pass; maxScroll is the value captured when the panel was
                    // declared.
                    setScroll += (int) (amount * 14);
                    if (setScroll > 0)
                        setScroll = 0;
                    if (setScroll < -maxScroll)
                        setScroll = -maxScroll;
                    return true;
                }));

        // The clip starts 17 px down so rows scrolled up disappear under the title bar.
        gui.pushScissor(r(isx, isy + 17, sw, sh - 18));

        float y = isy + HEAD_H + setScroll;
        for (int i = 0; i < rows.size(); i++) {
            // Row animation indices start at 1 because index 0 belongs to the panel and its
            // scrollbar.
            setPanelFrame(i + 1, cx, y + SET_ROW / 2f);
            y += declareRow(rows.get(i), isx, sw, y);
        }
        gui.popScissor();

        setPanelFrame(0, cx, cy);
        if (maxScroll > 0) {
            float trackY = isy + HEAD_H;
            float trackH = sh - HEAD_H - 4;
            float knobH = Math.max(12, trackH * (trackH / (trackH + maxScroll)));
            float knobY = trackY + (trackH - knobH) * ((float) (-setScroll) / maxScroll);
            gui.fill(r(isx + sw - 3, trackY, 2, trackH), 0x40FFFFFF);
            gui.fill(r(isx + sw - 3, knobY, 2, knobH), ac());
        }
    }

    /**
     * Rows are packed greedily into columns of at most cap pixels; a single row taller than cap
     * still gets a column of its own, so no column is empty. With cap 268, twelve 22 px rows fit
     * (264) and the thirteenth starts a new column; two columns are 2 * 180 + 4 = 364 wide.
     */
    private void renderExpanded(List<Row> rows) {
        int cap = Math.max(SET_ROW, field_22790 - 8 - PANEL_PAD);
        List<List<Row>> cols = new ArrayList<>();
        List<Row> cur = new ArrayList<>();
        int used = 0;
        for (Row row : rows) {
            if (!cur.isEmpty() && used + row.height() > cap) {
                cols.add(cur);
                cur = new ArrayList<>();
                used = 0;
            }
            cur.add(row);
            used += row.height();
        }
        if (!cur.isEmpty())
            cols.add(cur);

        int n = cols.size();
        int totalW = n * SET_W + (n - 1) * COL_GAP;
        int tallest = 0;
        for (List<Row> c : cols) {
            int h = PANEL_PAD;
            for (Row row : c)
                h += row.height();
            tallest = Math.max(tallest, h);
        }

        ease(anchor(totalW, tallest));
        int baseX = Math.max(0, Math.min(field_22789 - totalW, (int) setX));
        int baseY = Math.max(0, Math.min(field_22790 - tallest, (int) setY));
        float cx = baseX + totalW / 2f, cy = baseY + tallest / 2f;
        gui.setOrigin(cx, cy);

        // line keeps counting across columns so the stagger continues from one column into the
        // next.
        int line = 0;
        for (int i = 0; i < n; i++) {
            List<Row> colRows = cols.get(i);
            int colH = PANEL_PAD;
            for (Row row : colRows)
                colH += row.height();
            int isx = baseX + i * (SET_W + COL_GAP);
            // Columns after a split are titled with their position, such as "Name  2/3".
            String title = n == 1 ? settingsModule.name : settingsModule.name + "  " + (i + 1) + "/" + n;

            setPanelFrame(0, cx, cy);
            gui.add(comp(r(isx, baseY, SET_W, colH)).onDraw((g, b, hv) -> panelFrame(g, b, title)).blocking());

            float y = baseY + HEAD_H;
            for (Row row : colRows) {
                line++;
                setPanelFrame(line, isx + SET_W / 2f, y + SET_ROW / 2f);
                y += declareRow(row, isx, SET_W, y);
            }
        }
    }

    private void panelFrame(GUIHelper g, GUIHelper.Rect b, String title) {
        g.panel(b, panelCol(BG_PANEL), ac());
        g.fill(r(b.x() + 2, b.y() + 2, b.w() - 4, HEAD_H - 4), panelCol(BG_TITLE));
        g.text(title, b.x() + 6, b.y() + 4, ac());
    }

    private void rowBg(GUIHelper g, GUIHelper.Rect b, boolean hovered) {
        g.fill(b, hovered ? content(SET_HOVER) : panelCol(SET_BG));
    }

    /**
     * Returns the height consumed so the caller can advance y; the clickable bounds are inset 3 px
     * at the sides and 1 px top and bottom.
     */
    private float declareRow(Row row, int isx, int sw, float y) {
        GUIHelper.Rect bounds = r(isx + 3, y + 1, sw - 6, SET_ROW - 2);
        Setting s = row.setting();

        // Clicking the Bind row starts a capture aimed at the module; method_25404 stores the next
        // key.
        if (s == null) {
            gui.add(comp(bounds).onDraw((g, b, hv) -> {
                rowBg(g, b, hv);
                g.text("Bind", b.x() + 5, b.y() + 3, TXT_MAIN);
                boolean cap = capturingKey && keybindModule == settingsModule;
                String kb = cap ? "..."
                        : settingsModule.getKeyBind() != 0 ? keyName(settingsModule.getKeyBind()) : "None";
                g.textRight(kb, b, 5, 3, cap ? ac() : TXT_DIM);
            }).onClick((btn, mx, my) -> {
                capturingKey = true;
                keybindModule = settingsModule;
                return true;
            }));
            return SET_ROW;
        }

        // Each indent level shifts the label and the slider start by 10 px.
        float indent = s.getIndent() * 10f;
        if (s.type == Setting.Type.BOOLEAN) {
            gui.add(comp(bounds).onDraw((g, b, hv) -> {
                rowBg(g, b, hv);
                g.text(s.name, b.x() + 5 + indent, b.y() + 3, TXT_MAIN);
                String v = s.asBoolean() ? "ON" : "OFF";
                g.textRight(v, b, 5, 3, s.asBoolean() ? 0xFF55FF55 : 0xFFFF5555);
            }).tooltip(s.description).onClick((btn, mx, my) -> {
                if (btn == 0) {
                    s.value = s.asBoolean() ? 0.0 : 1.0;
                    fire(s);
                }
                return true;
            }));
        } else if (s.type == Setting.Type.MODE) {
            gui.add(comp(bounds).onDraw((g, b, hv) -> {
                rowBg(g, b, hv);
                g.text(s.name, b.x() + 5 + indent, b.y() + 3, TXT_MAIN);
                g.textRight(s.getModeName(), b, 5, 3, 0xFFCCCCFF);
            }).tooltip(s.description).onClick((btn, mx, my) -> {
                // Left click steps forward and wraps from max to min, any other button steps back
                // and wraps to max; with min 0 and max 2, left on 2 gives 0 and right on 0 gives
                // 2.
                if (btn == 0)
                    s.value = s.value >= s.max ? s.min : s.value + 1;
                else
                    s.value = s.value <= s.min ? s.max : s.value - 1;
                fire(s);
                return true;
            }));
        } else if (s.type == Setting.Type.KEYBIND) {
            gui.add(comp(bounds).onDraw((g, b, hv) -> {
                rowBg(g, b, hv);
                g.text(s.name, b.x() + 5 + indent, b.y() + 3, TXT_MAIN);
                boolean cap = keybindSetting == s;
                String kb = cap ? "..." : s.asInt() != 0 ? keyName(s.asInt()) : "None";
                g.textRight(kb, b, 5, 3, cap ? ac() : TXT_DIM);
            }).tooltip(s.description).onClick((btn, mx, my) -> {
                if (btn == 0) {
                    if (keybindSetting == s) {
                        keybindSetting = null;
                        capturingKey = false;
                    } else {
                        // keybindModule is cleared so method_25404 writes the key into this
                        // setting's value.
                        capturingKey = true;
                        keybindModule = null;
                        keybindSetting = s;
                    }
                }
                return true;
            }));
        } else if (s.type == Setting.Type.COLOR) {
            // While the picker is open the setting value is overwritten with the working copy on
            // each pass, so the swatch and anything reading the setting see the live color. The
            // hex label shows only RGB.
            boolean open = pickerOpen(s);
            int shown = open ? cpColor() : s.asColor();
            if (open)
                s.value = shown;
            gui.add(comp(bounds).onDraw((g, b, hv) -> {
                rowBg(g, b, hv);
                g.text(s.name, b.x() + 5 + indent, b.y() + 3, TXT_MAIN);
                String hex = String.format("#%06X", shown & 0xFFFFFF);
                g.text(hex, b.right() - 36 - g.textWidth(hex) - 4, b.y() + 3, 0xFFCCCC88);
                g.swatch(r(b.right() - 33, b.y() + 3, 28, 14), shown);
            }).tooltip(s.description).onClick((btn, mx, my) -> {
                if (btn == 0 && !open) {
                    int cv = s.asColor();
                    // Unpacks the stored ARGB; 0x80FF8000 gives R 255, G 128, B 0 and A 128. A
                    // second click, or any non-left click, closes the picker and keeps the color
                    // already written.
                    cpR = (cv >> 16) & 0xFF;
                    cpG = (cv >> 8) & 0xFF;
                    cpB = cv & 0xFF;
                    cpA = (cv >> 24) & 0xFF;
                    colorPickerOpen = true;
                    colorId = s.id;
                } else {
                    colorPickerOpen = false;
                    colorId = null;
                }
                return true;
            }));
            if (open) {
                float top = y + SET_ROW;
                // The picker background is blocking; the four channel rows start 4 px below the
                // color row, CHAN_ROW apart.
                gui.add(comp(r(isx + 4, top, sw - 8, PICKER_H)).onDraw((g, b, hv) -> g.fill(b, panelCol(PICKER_BG)))
                        .blocking());
                channel(isx, sw, top + 4, "R", () -> cpR, v -> cpR = v, 0xFFCC4444);
                channel(isx, sw, top + 4 + CHAN_ROW, "G", () -> cpG, v -> cpG = v, 0xFF44CC44);
                channel(isx, sw, top + 4 + CHAN_ROW * 2, "B", () -> cpB, v -> cpB = v, 0xFF4466DD);
                channel(isx, sw, top + 4 + CHAN_ROW * 3, "A", () -> cpA, v -> cpA = v, 0xFFBBBBBB);
            }
        } else {
            // The bar sits under the label and shrinks by the indent; right click on the row steps
            // the value down by one step, stopping at min.
            GUIHelper.Rect bar = r(isx + 8 + indent, y + 15, sw - 64 - indent, 5);
            gui.add(comp(bounds).onDraw((g, b, hv) -> {
                rowBg(g, b, hv);
                g.text(s.name, b.x() + 5 + indent, b.y() + 3, TXT_MAIN);
                // Steps of 1 or more show whole numbers, smaller steps two decimals.
                String vs = s.step >= 1.0 ? String.format("%.0f", s.value) : String.format("%.2f", s.value);
                g.textRight(vs, b, 5, 3, 0xFFCCCC88);
            }).tooltip(s.description).onClick((btn, mx, my) -> {
                if (btn == 1) {
                    s.value = Math.max(s.min, s.value - s.step);
                    fire(s);
                }
                return true;
            }));
            gui.slider(bar, s.value, s.min, s.max, SLIDER_BG, ac(), v -> {
                s.value = v;
                fire(s);
            }, () -> {
                // The second callback snaps to the nearest step and clamps: step 0.5 and 2.37 give
                // round(4.74) = 5, so 2.5.
                s.value = Math.round(s.value / s.step) * s.step;
                s.value = Math.min(s.max, Math.max(s.min, s.value));
                fire(s);
            }, () -> {
                s.value = Math.max(s.min, s.value - s.step);
                fire(s);
            });
        }
        return row.height();
    }

    /**
     * Reads the channel through get, writes rounded slider values through set and pushes the color
     * live; listeners fire only from commitColor.
     */
    private void channel(int isx, int sw, float y, String label, IntSupplier get,
            IntConsumer set, int col) {
        GUIHelper.Rect bar = r(chanBarX(isx), y + 5, chanBarW(sw), 4);
        int val = get.getAsInt();
        gui.text(label, isx + 12, y + 2, TXT_DIM);

        gui.slider(bar, val, 0.0, 255.0, SLIDER_BG, col, v -> {
            set.accept((int) Math.round(v));
            pushColor();
        }, this::commitColor, null);

        gui.text(String.valueOf(val), bar.right() + 5, y + 2, TXT_MAIN);
    }

    private void configPanel() {

        ConfigManager cm = CalridorClient.getInstance().getConfigManager();
        if (cm == null)
            return;

        final float cw = CONFIG_W, ch = 200;
        // Placed at the main panel's right edge but pulled left so it ends at least 4 px before
        // the screen edge, and fixed at 200 px tall.
        final float cx = Math.min(panelX + panelW, field_22789 - CONFIG_W - 4), cy = panelY + HEAD_H;
        float mid = cx + cw / 2f;
        gui.setOrigin(mid, cy + ch / 2f);
        int line = 0;

        setPopupFrame(line, mid, cy);
        gui.add(comp(r(cx, cy, cw, ch)).onDraw((g, b, hv) -> {
            g.panel(b, panelCol(new Color(18, 18, 26, 245).getRGB()), ac());
            g.fill(r(b.x() + 2, b.y() + 2, b.w() - 4, HEAD_H - 4), panelCol(new Color(20, 20, 30, 250).getRGB()));
            g.text("Configs", b.x() + 6, b.y() + 4, ac());
        }).blocking());

        float ry = cy + HEAD_H + 2;
        for (String cfg : cm.listConfigs()) {
            line++;
            setPopupFrame(line, mid, ry);
            gui.add(comp(r(cx + 3, ry, cw - 6, 13)).onDraw((g, b, hv) -> {
                boolean active = cfg.equals(cm.getCurrentConfig());
                int bg = hv ? content(new Color(42, 42, 52, 255).getRGB())
                        : panelCol(new Color(26, 26, 34, 200).getRGB());
                if (active)
                    bg = panelCol(new Color(30, 50, 30, 200).getRGB());
                g.fill(b, bg);
                g.text(cfg, b.x() + 4, b.y() + 2, active ? 0xFF55FF55 : TXT_DIM);
            }).tooltip("Left click loads, right click deletes").onClick((btn, mx, my) -> {
                // Left click saves the current config, loads the chosen one, then saves it under
                // its own name; any other button deletes it.
                if (btn == 0) {
                    cm.save(cm.getCurrentConfig());
                    cm.load(cfg);
                    cm.save(cfg);
                } else
                    cm.delete(cfg);
                return true;
            }));
            ry += 14;
        }

        // Save and Load follow the config rows after an 8 px gap, 20 px apart, and act on
        // whichever config is current.
        ry += 8;
        line++;
        setPopupFrame(line, mid, ry + 8);
        gui.button(r(cx + 5, ry, cw - 10, 16), "Save", content(BTN_BG), ac(), TXT_MAIN,
                () -> cm.save(cm.getCurrentConfig()));
        ry += 20;
        line++;
        setPopupFrame(line, mid, ry + 8);
        gui.button(r(cx + 5, ry, cw - 10, 16), "Load", content(BTN_BG), ac(), TXT_MAIN,
                () -> cm.load(cm.getCurrentConfig()));
    }

    private void clientSettings() {
        if (!clientSettingsOpen)
            return;
        final float sw = 170, sh = 104;
        // Sits just right of the sidebar with its bottom at the top of the Settings button, kept
        // at least 2 px from the screen top.
        final float sx = panelX + SIDEBAR_W + 5, sy = Math.max(2, sidebarBottomY() - sh);
        float mid = sx + sw / 2f;
        Setting overflow = clickGuiSetting("overflowmode");
        gui.setOrigin(mid, sy + sh / 2f);
        int line = 0;

        setPopupFrame(line, mid, sy);
        gui.add(comp(r(sx, sy, sw, sh)).onDraw((g, b, hv) -> {
            g.panel(b, panelCol(new Color(16, 16, 24, 245).getRGB()), ac());
            g.fill(r(b.x() + 2, b.y() + 2, b.w() - 4, HEAD_H - 4), panelCol(BG_TITLE));
            g.text("Settings", b.x() + 6, b.y() + 4, ac());
            g.text("Theme: " + t().name, b.x() + 6, b.y() + 20, TXT_MAIN);
        }).blocking());

        float ry = sy + 34;
        line++;
        setPopupFrame(line, mid, ry + 6);
        gui.add(comp(r(sx + 6, ry, 14, 12)).onDraw((g, b, hv) -> g.text("<", b.x(), b.y(), hv ? ac() : TXT_DIM))
                .onClick((btn, mx, my) -> {
                    Theme.prev();
                    return true;
                }));

        gui.add(comp(r(sx + sw - 20, ry, 14, 12)).onDraw((g, b, hv) -> g.text(">", b.x(), b.y(), hv ? ac() : TXT_DIM))
                .onClick((btn, mx, my) -> {
                    Theme.next();
                    return true;
                }));
        ry += 16;

        if (overflow != null) {
            line++;
            setPopupFrame(line, mid, ry + 6);
            gui.add(comp(r(sx + 6, ry, sw - 12, 12)).onDraw((g, b, hv) -> {
                g.text("Overflow", b.x(), b.y(), hv ? ac() : TXT_DIM);
                g.textRight(expandMode() ? "expand" : "scroll", b, 0, 0, 0xFFCCCCFF);
            }).tooltip("scroll = one panel, expand = extra panels side by side").onClick((btn, mx, my) -> {
                // Cycles the overflow mode with wrap-around and resets the settings scroll, since
                // switching between one scrolling panel and several columns changes the layout.
                overflow.value = overflow.value >= overflow.max ? overflow.min : overflow.value + 1;
                fire(overflow);
                setScroll = 0;
                return true;
            }));
            ry += 14;
        }

        line++;
        setPopupFrame(line, mid, ry + 6);
        textRow(r(sx + 6, ry, sw - 12, 12), "Reset HUD positions", this::resetHud);
        ry += 14;

        line++;
        setPopupFrame(line, mid, ry + 6);
        // Swaps this popup for the list editor and replays the popup animation.
        textRow(r(sx + 6, ry, sw - 12, 12), "Edit List", () -> {
            listEditorOpen = true;
            clientSettingsOpen = false;
            popupAnim.open();
        });
    }

    /**
     * Any mouse button runs the action.
     */
    private void textRow(GUIHelper.Rect bounds, String label, Runnable action) {
        gui.add(comp(bounds).onDraw((g, b, hv) -> g.text(label, b.x(), b.y(), hv ? ac() : TXT_DIM))
                .onClick((btn, mx, my) -> {
                    action.run();
                    return true;
                }));
    }

    /**
     * Puts each module in HudManager.MODULES back at x 4, with y 50 for TargetInfo, 100 for
     * Keystrokes and 4 for the rest; missing modules or settings are skipped. Values are written
     * without firing listeners.
     */
    private void resetHud() {
        for (String n : HudManager.MODULES) {
            Module mod = mm().getModule(n);
            if (mod == null)
                continue;
            Setting hx = mod.getSetting("x"), hy = mod.getSetting("y");
            if (hx != null)
                hx.value = 4;
            if (hy != null)
                hy.value = n.equals("TargetInfo") ? 50 : n.equals("Keystrokes") ? 100 : 4;
        }
    }

    /**
     * Fills the screen minus 20 px on each side and 30 px top and bottom, listing modules in a
     * three-column grid of 14 px rows.
     */
    private void listEditor() {
        if (!listEditorOpen)
            return;
        final float sw = field_22789 - 40, sh = field_22790 - 60;
        final float sx = 20, sy = 30;
        gui.setOrigin(sx + sw / 2f, sy + sh / 2f);
        int line = 0;

        setPopupFrame(line, sx + sw / 2f, sy);
        gui.add(comp(r(sx, sy, sw, sh)).onDraw((g, b, hv) -> {
            g.panel(b, panelCol(new Color(16, 16, 24, 245).getRGB()), ac());
            g.fill(r(b.x() + 2, b.y() + 2, b.w() - 4, HEAD_H - 2), panelCol(BG_TITLE));
            g.text("ArrayList Editor", b.x() + 6, b.y() + 4, ac());
        }).blocking());
        gui.add(
                comp(r(sx + sw - 20, sy + 2, 14, 14)).onDraw((g, b, hv) -> g.text("X", b.x(), b.y() + 2, hv ? ac() : TXT_DIM))
                        .onClick((btn, mx, my) -> {
                            listEditorOpen = false;
                            return true;
                        }));

        int cols = 3;
        float colW = (sw - 20) / cols;
        float ry = sy + HEAD_H + 6;
        float cx = sx + 6;
        int col = 0;
        for (Module m : mm().getModules()) {
            if (!m.isVisibleToUser() || m.hiddenInGui())
                continue;
            line++;
            setPopupFrame(line, cx + colW / 2f, ry + 6);
            gui.add(comp(r(cx, ry, colW - 4, 13)).onDraw((g, b, hv) -> {
                // Modules not shown in the list get fill 0, which has zero alpha and leaves the
                // row transparent.
                int bg = m.showInList() ? t().accent.darker().darker().getRGB() : 0;
                if (hv)
                    bg = t().accent.darker().getRGB();
                g.fill(b, bg);
                g.text(m.name, b.x() + 2, b.y() + 2, m.showInList() ? TXT_MAIN : TXT_DIM);
            }).onClick((btn, mx, my) -> {
                m.setShowInList(!m.showInList());
                return true;
            }));
            // After the third column x resets and y moves down one row.
            if (++col >= cols) {
                col = 0;
                cx = sx + 6;
                ry += 14;
            } else
                cx += colW;
        }
    }

    /**
     * Outlines each visible HUD element that has x and y settings, with 2 px padding, so it can be
     * dragged with the left button.
     */
    private void hudOverlays() {
        HudManager hud = CalridorClient.getInstance().getHudManager();
        class_327 tr = class_310.method_1551().field_1772;
        if (hud == null)
            return;
        for (String name : HudManager.MODULES) {
            Module mod = mm().getModule(name);
            if (mod == null || !hud.isVisible(name))
                continue;
            Setting hx = mod.getSetting("x"), hy = mod.getSetting("y");
            if (hx == null || hy == null)
                continue;
            float hw = hud.width(name, tr), hh = hud.height(name, tr);
            gui.add(comp(r((float) hx.value - 2, (float) hy.value - 2, hw + 4, hh + 4))
                    .onDraw((g, b, hv) -> g.border(b, hv ? ac() : 0x88666666)).tooltip("Drag to move " + name)
                    .onClick((btn, mx, my) -> {
                        if (btn != 0)
                            return true;
                        // The grab offset keeps the element from jumping: pressing at (45, 62) on
                        // an element at (40, 60) stores (5, 2), and a drag to (200, 100) moves it
                        // to (195, 98), clamped so at least 10 px stays on screen.
                        float ox = (float) (mx - hx.value), oy = (float) (my - hy.value);
                        gui.beginDrag((dx, dy) -> {
                            hx.value = Math.max(0, Math.min(field_22789 - 10, dx - ox));
                            hy.value = Math.max(0, Math.min(field_22790 - 10, dy - oy));
                        });
                        return true;
                    }));
        }
    }

    @Override
    public void method_25419() {
        // An explicit close drops any deferred subscreen switch, so finishing the close animation
        // ends at super.method_25419.
        pendingScreen = null;
        returningFromSubscreen = false;

        // The first call only starts the close animation and method_25394 completes it; a call
        // while already closing, or with animation off, closes at once.
        if (!animator.isClosing() && animator.animates()) {
            animator.beginClose();
            detachOnClose = GuiAnimator.inputClose();
            return;
        }
        super.method_25419();
    }

    @Override
    public boolean method_25402(class_11909 click, boolean isScreen) {
        // Clicks during the close animation are consumed and ignored.
        if (animator.isClosing())
            return true;

        // A click during a key capture only cancels it, leaving the binding unchanged.
        if (capturingKey) {
            capturingKey = false;
            keybindModule = null;
            keybindSetting = null;
            return true;
        }
        if (gui.mouseClicked(click.comp_4798(), click.comp_4799(), click.method_74245()))
            return true;
        // A click that no component took closes the client settings popup.
        if (clientSettingsOpen) {
            clientSettingsOpen = false;
            return true;
        }
        return false;
    }

    @Override
    public boolean method_25403(class_11909 click, double dx, double dy) {
        // GUIHelper gets drag, release and scroll events first so slider and HUD drags take
        // priority; only the vertical wheel amount is passed on.
        if (gui.mouseDragged(click.comp_4798(), click.comp_4799()))
            return true;
        return super.method_25403(click, dx, dy);
    }

    @Override
    public boolean method_25406(class_11909 click) {
        if (gui.mouseReleased(click.comp_4798(), click.comp_4799()))
            return true;
        return super.method_25406(click);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (gui.mouseScrolled(mouseX, mouseY, verticalAmount))
            return true;
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public boolean method_25400(class_11905 input) {
        // Typed characters go to the search unless a key capture is running; control characters
        // below 32 and 127 are ignored.
        if (searchFocused && !capturingKey) {
            char c = (char) input.comp_4793();
            if (c >= 32 && c != 127) {
                search += c;
                scrollY = 0;
                return true;
            }
        }
        return super.method_25400(input);
    }

    @Override
    public boolean method_25404(class_11908 keyInput) {
        if (animator.isClosing())
            return true;
        int key = keyInput.comp_4795();
        // Any key ends the capture; the module or setting that started it receives the key, or 0
        // for the clearing keys.
        if (capturingKey) {
            // Escape, Delete and Backspace clear the binding
            if (key == 256 || key == 261 || key == 259) {
                if (keybindModule != null)
                    keybindModule.setKeyBind(0);
                else if (keybindSetting != null)
                    keybindSetting.value = 0;
            } else if (keybindModule != null)
                keybindModule.setKeyBind(key);
            else if (keybindSetting != null)
                keybindSetting.value = key;
            capturingKey = false;
            keybindModule = null;
            keybindSetting = null;
            return true;
        }

        // Key 259 removes the last search character only when there is text; otherwise it falls
        // through.
        if (searchFocused && key == 259 && !search.isEmpty()) {
            search = search.substring(0, search.length() - 1);
            scrollY = 0;
            return true;
        }
        // Key 256 closes one layer per press in this order: list editor, client settings, color
        // picker, search text, settings panel, quick configs, then the screen. With a search and a
        // settings panel open, the third press closes the screen.
        if (key == 256) {
            if (listEditorOpen) {
                listEditorOpen = false;
                return true;
            }
            if (clientSettingsOpen) {
                clientSettingsOpen = false;
                return true;
            }
            if (colorPickerOpen) {
                colorPickerOpen = false;

                colorId = null;
                return true;
            }
            if (!search.isEmpty()) {
                search = "";
                scrollY = 0;
                return true;
            }
            if (settingsModule != null) {
                closeSettings();
                return true;
            }
            if (configOpen) {
                configOpen = false;
                return true;
            }

            // Only this path remembers the category and auto-saves the config before closing.
            lastCategory = selectedCategory;
            CalridorClient.getInstance().getConfigManager().autoSave();
            method_25419();
            return true;
        }
        return super.method_25404(keyInput);
    }

    /**
     * Codes 65 to 90 are shown as the matching character, so 82 gives "R"; codes without a name
     * become "K" plus the number.
     */
    private String keyName(int key) {
        return switch (key) {
            case 256 -> "ESC";
            case 258 -> "TAB";
            case 340 -> "LSHIFT";
            case 344 -> "RSHIFT";
            case 341 -> "LCTRL";
            case 342 -> "LALT";
            default -> (key >= 65 && key <= 90) ? String.valueOf((char) key) : "K" + key;
        };
    }
}
