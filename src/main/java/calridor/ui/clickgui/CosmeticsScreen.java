package calridor.ui.clickgui;

import java.awt.Color;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Random;

import net.minecraft.class_10017;
import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_437;
import net.minecraft.class_490;
import net.minecraft.class_746;
import net.minecraft.class_897;

import org.joml.Quaternionf;
import org.joml.Vector3f;

import calridor.CalridorClient;
import calridor.config.ConfigManager;
import calridor.cosmetics.CapeManager;
import calridor.cosmetics.Wardrobe;
import calridor.module.Module;
import calridor.module.Setting;
import calridor.module.visual.Cosmetics;

public class CosmeticsScreen extends class_437 {

    // ═══════════════════════════════════════════════════════════════════════
    //  Window metrics, in GUI pixels
    // ═══════════════════════════════════════════════════════════════════════
    /**
     * Left-column (catalog) width in px.
     */
    private static final int LIST_W = 190;
    /**
     * Middle-column (settings) width in px.
     */
    private static final int SET_W = 250;
    /**
     * Gap between the columns, in px.
     */
    private static final int COL_GAP = 10;
    /**
     * BLOCK_W  = LIST_W + COL_GAP + SET_W
     */
    private static final int BLOCK_W = 450;
    /**
     * Right-column (preview) width, px.
     */
    private static final int PREV_W = 215;
    /**
     * Gap between the block and the preview, px.
     */
    private static final int PREV_GAP = 14;
    /**
     * Inset of the preview contents, px.
     */
    private static final int WIN_PAD = 10;
    /**
     * Panel padding, px.
     */
    private static final int PANEL_PAD = 7;
    /**
     * Inner padding on the header, px.
     */
    private static final int HEAD_PAD = 5;
    /**
     * Header pill height, px.
     */
    private static final int HEAD_H = 20;
    /**
     * Gap under the header band, px.
     */
    private static final int HEAD_GAP = 10;
    /**
     * Tab row height, px.
     */
    private static final int TAB_H = 22;
    /**
     * Spacing between the tab buttons, px.
     */
    private static final int TAB_GAP = 8;
    /**
     * Gap under the tabs, px.
     */
    private static final int TAB_BOT_GAP = 10;
    /**
     * Desired card height before the small-screen shrink, px.
     */
    private static final int CONTENT_MAX = 238;
    /**
     * Gap between cards and the footer, px.
     */
    private static final int FOOT_GAP = 10;
    /**
     * Footer (gamble) height, px.
     */
    private static final int FOOT_H = 18;
    /**
     * Card inner padding around list and setting rows, px.
     */
    private static final int CARD_PAD = 8;

    // ═══════════════════════════════════════════════════════════════════════
    //  Rows
    // ═══════════════════════════════════════════════════════════════════════

    private static final int ROW_H = 21;
    private static final int SLIDER_H = 27;
    private static final int ITEM_H = 24;
    private static final int TRAIL_ITEM_H = 44;
    private static final int ITEM_GAP = 5;

    // ═══════════════════════════════════════════════════════════════════════
    //  Skin
    // ═══════════════════════════════════════════════════════════════════════

    private static final int LEFT_BAR = 4;
    private static final int BAR_DIM_A = 110;
    private static final int EXTRA_H = 26;
    private static final int EXTRA_GAP = 6;
    private static final float TOP_BAR = 3f;

    // ═══════════════════════════════════════════════════════════════════════
    //  List cards tilt when you scroll, like drawn cards do
    // ═══════════════════════════════════════════════════════════════════════

    private static final float TILT_MAX = 6f;
    private static final float TILT_PER_PX = 0.5f;
    private static final float TILT_SETTLE = 9f;
    private static final float TILT_VARY = 0.3f;

    // ═══════════════════════════════════════════════════════════════════════
    //  Intro — start times per group, in open-progress units
    // ═══════════════════════════════════════════════════════════════════════

    private static final float S_HEAD = 0.00f;
    private static final float S_TABS = 0.35f;
    private static final float S_COLS = 0.70f;
    private static final float S_ROWS = 1.10f;
    private static final float ROW_STEP = 0.22f;

    /**
     * G_LIST and G_SET share the row base in seed(). G_HEAD always uses index 0.
     */
    private static final int G_HEAD = 0, G_TABS = 1, G_LIST = 2, G_SET = 3,
            G_PREV = 4, G_FOOT = 5;

    // ═══════════════════════════════════════════════════════════════════════
    //  ROLLING — a CS:GO-style reel. The strip is pre-filled the moment
    //  Gamble is pressed: the winner sits at a fixed cell, and its resting
    //  offset is jittered a little around the center in advance.
    // ═══════════════════════════════════════════════════════════════════════

    private static final int REEL_LEN = 48;      // cells on the strip
    /**
     * Cells 43 to 47 past the winner fill the right half of the band at rest. Moving WIN_AT closer
     * to REEL_LEN leaves empty space there.
     */
    private static final int WIN_AT = 42;        // winner lands here;
    private static final int CELL_W = 86;          // cell width,   px
    private static final int CELL_GAP = 4;           // cell spacing, px
    /**
     * Must equal CELL_W + CELL_GAP. tickRoll and band() both step by this.
     */
    private static final int STRIDE = 90;          // CELL_W + CELL_GAP
    private static final int BAND_H = 48;          // one reel, px,  single roll
    private static final int BAND_H_MULTI = 30;          // one reel, px, ROLL ALL
    private static final int BAND_GAP = 6;
    private static final float ROLL_TIME = 5.2f;        // first reel to land, s;
    private static final float MULTI_STAGGER = 0.55f;       // each next reel, × i, s
    private static final float HOLD_TIME = 1.5f;        // "UNBOXED" beat, s
    private static final float LAND_JITTER = 0.7f;        // winner may rest this many cells off-center
    private static final boolean ROLL_SOUND = true;       // ratchet tick while the reels spin

    private static final int P_IDLE = 0;         // reels hidden
    private static final int P_SPIN = 1;         // rolling
    private static final int P_HOLD = 2;         // landed, winner revealed, applied

    // ═══════════════════════════════════════════════════════════════════════
    //  static colors (base) effective colors go through {@link #content} so
    //  the mainOpacity slider makes content panels translucent.
    // ═══════════════════════════════════════════════════════════════════════

    private static final int TXT_MAIN = 0xFFECECF2;
    private static final int TXT_DIM = 0xFF9A9AAB;
    private static final int TXT_FAINT = 0xFF5F5F6D;
    private static final int TXT_ON_PILL = 0xFF17101A;

    /**
     * Declaration order is the tab order on screen, the arrow/A/D cycling order, and the reel
     * order in roll-all.
     */
    private enum Tab {
        MODELS("MODELS"),
        CAPE("CAPE"),
        HALO("HALO"),
        TRAILS("TRAILS"),
        WARDROBE("WARDROBE");

        final String label;

        Tab(String label) {
            this.label = label;
        }
    }

    // ═══════════════════════════════════════════════════════════════════════
    //  palette
    // ═══════════════════════════════════════════════════════════════════════

    private static final int CARD_BG = new Color(18, 15, 21, 242).getRGB();
    private static final int CARD_HOVER = new Color(27, 22, 31, 246).getRGB();
    private static final int ROW_BG = new Color(24, 20, 28, 236).getRGB();
    private static final int ROW_HOVER = new Color(38, 31, 43, 244).getRGB();
    private static final int LINE = new Color(255, 255, 255, 26).getRGB();
    private static final int BTN_BG = new Color(34, 28, 38, 240).getRGB();
    private static final int BTN_HOVER = new Color(54, 44, 60, 246).getRGB();
    private static final int OK_GREEN = new Color(74, 224, 108).getRGB();
    private static final int BAD_RED = new Color(243, 84, 84).getRGB();
    private static final int VAL_TINT = new Color(198, 178, 255).getRGB();
    private static final int ANIM_BAR = new Color(149, 79, 235).getRGB();

    /**
     * Indexed by the tier from rarityOf(), from most common to rarest.
     */
    private static final int[] RARITY = {
            new Color(132, 132, 146).getRGB(),     // common
            new Color(92, 146, 226).getRGB(),      // rare
            new Color(158, 106, 226).getRGB(),     // epic
            new Color(226, 106, 178).getRGB(),     // legendary
            new Color(226, 184, 84).getRGB(),      // mythic
    };

    // ═══════════════════════════════════════════════════════════════════════
    //  data
    // ═══════════════════════════════════════════════════════════════════════

    // Index order is what the haloStyle setting stores.
    private static final String[] HALO_STYLES = {
            "Classic", "Crown", "Spokes", "Double Ring", "Orbit Gems", "Flat Ring"
    };

    /**
     * One entry per HALO_STYLES entry, in the same order. rows() indexes both arrays with the same
     * i.
     */
    private static final String[] HALO_BLURBS = {
            "ring, inner ring, sparkles",
            "spiked and linked at the tips",
            "twelve pulsing spokes",
            "two rings on crossed planes",
            "seven gems on their own orbits",
            "five flat stacked bands",
    };

    // Index order is what the trailType setting stores.
    private static final String[] TRAIL_TYPES = {"Angelic Dust", "Angelic", "Flow"};
    /**
     * One entry per TRAIL_TYPES entry, in the same order.
     */
    private static final String[] TRAIL_BLURBS = {
            "fine sparkle, barely there",
            "taller twinkle behind you",
            "streams out with your speed",
    };

    private static final String[] SHARED_IDS = {"syncCosmetics", "others", "hideAnimatedCapesOthers"};
    private static final String[] WING_IDS = {"wingMode", "dragonEnv", "scaleX", "scaleY", "scaleZ",
            "autoAlign", "posX", "posY", "posZ", "rotX", "rotY", "rotZ"};
    private static final String[] TAIL_IDS = {"tailModel", "tailAutoAlign", "tailScaleX", "tailScaleY",
            "tailScaleZ", "tailPosX", "tailPosY", "tailPosZ"};
    private static final String[] HALO_IDS = {"haloColor", "haloGlow", "haloRadius3D"};
    private static final String[] TRAIL_IDS = {"trailColor", "trailFlow", "trailMove", "trailDense",
            "trailLength", "trailSize", "trailDelay", "trailCombat"};
    private static final String[] JUMP_IDS = {"jumpFx", "jumpType", "jumpColor", "jumpDense", "jumpPower"};
    private static final String[] ADVANCED_IDS = {"scanInterval", "scanJitter"};

    /**
     * Settings whose visibility predicate is honoured; every other setting is listed
     * regardless of its own visibility.
     */
    private static final String[] RESPECT_VISIBLE = {"dragonEnv", "posX", "tailPosX", "tailPosY"};
    private static final String WARDROBE_NEW = "__new__";

    // ═══════════════════════════════════════════════════════════════════════
    //  Built records
    // ═══════════════════════════════════════════════════════════════════════

    /**
     * A clickable element. Rotation matters for tilted cards: the hit-test takes the
     * cursor into its unrotated frame. {@code clipTop/clipBot} are the clip window it
     * was drawn under — a row scrolled out of its column is not clickable.
     */
    private record Box(float x, float y, float w, float h,
                       float deg, float px, float py,
                       float clipTop, float clipBot) {
        /**
         * Tests in the card's own frame. The cursor is rotated by -deg about the pivot (px, py)
         * and then checked against the unrotated rect, so a tilted card is clickable exactly where
         * it is drawn. With deg = 90 and pivot (0, 0), the cursor (0, 10) maps to (10, 0). The
         * clip band is checked first, so a row scrolled under the column edge takes no clicks even
         * if its rect still covers the cursor.
         */
        boolean contains(double mx, double my) {
            if (my < clipTop || my > clipBot) return false;
            double dx = mx - px, dy = my - py;
            double r = -Math.toRadians(deg);
            double cos = Math.cos(r), sin = Math.sin(r);
            double lx = px + dx * cos - dy * sin;
            double ly = py + dx * sin + dy * cos;
            return lx >= x && lx <= x + w && ly >= y && ly <= y + h;
        }
    }

    private interface Act {
        void run(int button, double mx, double my);
    }

    private record Hit(Box box, String tip, Act action) {
    }

    private record Row(Object value, String label, String badge, String blurb, String tip,
                       boolean animated) {
    }

    /** A wing model by index into WING_MODEL_MODES. */
    private record WingIdx(int index) {
    }

    /** A tail model by index into TAIL_MODEL_MODES (0 = none), which is what the picker selects. */
    private record TailIdx(int index) {
    }

    private record Pool(List<Object> values, List<String> labels) {
    }

    /** One animated reel. */
    private static final class Reel {
        Tab tab;
        final List<Object> values = new ArrayList<>();
        final List<String> labels = new ArrayList<>();
        /**
         * Pool indices into values/labels. Slot WIN_AT always holds winner.
         */
        final int[] cells = new int[REEL_LEN];     // pool index per cell
        int winner;                                // pool index the player gets
        float duration = ROLL_TIME;
        float jitter;                              // winner's resting offset, ± cells
        // Float so the slow tail of the ease-out keeps moving smoothly.
        float offset;                              // px shifted left
        int lastCell = -1;                         // for the tick sound
    }

    /** One little trail particle, screen-space, purely visual. */
    private static final class Pt {
        float x, y, vx, vy, phase;
        /**
         * age and max count render frames.
         */
        int age, max;
    }

    // ═══════════════════════════════════════════════════════════════════════
    //  State
    // ═══════════════════════════════════════════════════════════════════════

    private final GuiAnimator animator = new GuiAnimator();
    private final List<Hit> hits = new ArrayList<>();
    private final Random rng = new Random();

    private Tab tab = Tab.MODELS;
    private boolean opened;

    // Resolved rects
    private int blockX;
    private int prevX;
    private int headX, headW, headY;
    private int tabY;
    private int contentY, contentBot, contentH, footY;
    /**
     * Header band and footer band — see layout().
     */
    private int headBarH, footBarY, footBarH;
    private int listX, listTop, listBot;
    private int setX, setTop, setBot;
    /**
     * Scroll state. tiltAmt is already in degrees
     */
    private float listScroll, listTarget, listMax;
    private float setScroll, setTarget, setMax;
    private float tiltAmt, lastListScroll;

    private int mx, my;
    private String hoverTip;

    /**
     * Frame clock: step() advances the open timer and the close fade.
     */
    private long lastNanos;
    private float dtSec = 1f / 60f;
    private float ss = 1f;          // backend gui-scale factor, cached in layout()

    // Slider drag (the one continuous value): which setting, and where its bar lives
    private Setting dragSlider;
    private float dragBarX, dragBarW;

    // Player preview — drag to turn it
    private float previewYaw, previewPitch;
    private static final float YAW_MAX = 30f;
    private static final float PITCH_MAX = 24f;
    private boolean rotating;
    private double lastMouseX, lastMouseY;

    // Halo preview, its own drag because it rotates around two axes.
    private float haloYaw = 0.8f;
    private float haloPitch = 0.5f;
    private boolean haloRotating;
    private double haloLastX, haloLastY;

    // Trail preview particles
    private final List<Pt> trailPts = new ArrayList<>();
    /**
     * Trail preview box, copied from the preview body box
     */
    private int trailBoxX, trailBoxY, trailBoxW, trailBoxH;
    /**
     * Preview body box (drawn + hit-tested)
     */
    private int boxX, boxY, boxW, boxH;
    private int haloBoxX, haloBoxY, haloBoxW, haloBoxH;

    // Gamble + undo
    private int phase = P_IDLE;
    private float rollT;
    private boolean rollAll;
    private final List<Reel> reels = new ArrayList<>();
    /**
     * What undo restores, per tab — and ONE snapshot for the whole set.
     */
    private final EnumMap<Tab, Object[]> undoOne = new EnumMap<>(Tab.class);
    private EnumMap<Tab, Object[]> undoAll;

    /**
     * Backing toggle for Cosmetics "Animate Own Cape" — used only while the module
     * carries no such setting. Defaults ON
     */
    private boolean localAnimateCape = true;
    /**
     * The last real cape worn — what the category toggle brings back
     */
    private String lastCapeFile = "";

    /**
     * Wardrobe inline rename: the loadout being renamed (null = off) and its edit buffer
     */
    private String wardrobeRenameFrom;
    private final StringBuilder wardrobeRenameBuf = new StringBuilder();

    /**
     * capeSetter/capeSetterResolved — selection is resolved at RUNTIME
     */
    private static Method capeSetter;
    /**
     * Static, so the lookup is shared by every instance of this screen.
     */
    private static boolean capeSetterResolved;

    private Wardrobe wardrobe() {
        return Wardrobe.getInstance();
    }

    private static final float PREVIEW_SCALE = 0.4f;  // drawn entity = box height × this
    private static final float PREVIEW_Y_NUDGE = 0.0625f; // vertical offset passed to the preview

    public CosmeticsScreen(class_437 parent) {
        super(class_2561.method_43470("Cosmetics"));
        this.parent = parent;
    }

    public CosmeticsScreen() {
        this(null);
    }

    private final class_437 parent;

    @Override
    protected void method_25426() {
        super.method_25426();
        // Init also runs again on resize. The flag keeps the open animation from replaying then.
        if (!opened) {
            animator.open();
            opened = true;
        }
        // Rescans the cape folder on every init, so files added while the screen was away show up.
        capes().refresh();
        // Face the most likely subject: the back for CAPE, the front otherwise
        previewYaw = tab == Tab.CAPE ? 180f : 0f;
        previewPitch = 0f;

        // Make sure a wing mode and a halo mode are selected, so enabling them shows
        // something. Only an unselected mode is touched.
        Module cos = cos();
        if (cos != null) {
            Setting wm = cos.getSetting("wingMode");
            // Only a value below 1 is raised to 1. Any chosen mode is left alone.
            if (wm != null && wm.value < 1) {
                wm.value = 1;
                wm.fireOnChange();
            }
            Setting hm = cos.getSetting("haloMode");
            if (hm != null && hm.value < 1) {
                hm.value = 1;
                hm.fireOnChange();
            }
        }
        String sel = capes().getSelectedFile();
        // Seeds the remembered cape from the current one, so the first OFF → ON on the CAPE tab
        // restores it.
        if (sel != null && !sel.isEmpty()) lastCapeFile = sel;
    }

    /**
     * Keeps the game running behind the screen
     */
    @Override
    public boolean method_25421() {
        return false;
    }

    // ┌─────────────────────────────────────────────────────────────────────┐
    // │  Plumbing                                                           │
    // └─────────────────────────────────────────────────────────────────────┘

    private Theme t() {
        return Theme.current;
    }

    private class_327 tr() {
        return field_22793;
    }

    private int ac() {
        return t().accent.getRGB();
    }

    private CapeManager capes() {
        return CapeManager.getInstance();
    }

    private Module cos() {
        try {
            if (CalridorClient.getInstance() == null
                    || CalridorClient.getInstance().getModuleManager() == null)
                return null;
            return CalridorClient.getInstance().getModuleManager().getModule("Cosmetics");
        } catch (Throwable e) {
            return null;
        }
    }

    private Module clickGui() {
        try {
            if (CalridorClient.getInstance() == null
                    || CalridorClient.getInstance().getModuleManager() == null)
                return null;
            return CalridorClient.getInstance().getModuleManager().getModule("ClickGUI");
        } catch (Throwable e) {
            return null;
        }
    }

    private ConfigManager cm() {
        return CalridorClient.getInstance() == null ? null
                : CalridorClient.getInstance().getConfigManager();
    }

    /**
     * Clean-line mode, read from the ClickGUI module.
     */
    private boolean isClean() {
        Module m = clickGui();
        return m != null && m.getSetting("clean") != null
                && m.getSetting("clean").asBoolean();
    }

    /**
     * An alpha value from a ClickGUI setting, clamped to 0..255, or the default.
     */
    private int getAlpha(String id, int def) {
        Module m = clickGui();
        Setting s = m == null ? null : m.getSetting(id);
        // Truncated to int and clamped to 0..255. A missing module or setting gives def.
        return s != null ? Math.max(0, Math.min(255, (int) s.value)) : def;
    }

    private int content(int color) {
        // Translucency applies only in clean mode. Otherwise colours pass through unchanged.
        return isClean() ? withAlpha(color, getAlpha("mainopacity", 40)) : color;
    }

    private int bgMain() {
        // The band alpha always follows mainopacity, in clean mode or not. The RGB stays a fixed
        // dark tone.
        return (Math.min(255, getAlpha("mainopacity", 40)) << 24) | 0x08080E;
    }

    private Setting st(String id) {
        Module cos = cos();
        return cos == null ? null : cos.getSetting(id);
    }

    /**
     * Mode-value shorthand: the setting's value as an int, 0 when missing.
     */
    private int mode(String id) {
        Setting s = st(id);
        // The value is truncated toward zero, so 2.9 reads as mode 2.
        return s == null ? 0 : (int) s.value;
    }

    private float closeFade = 1f;
    /**
     * ── content fade ─────────────────────────────────────────────────────
     * Every rect/bar/text the screen draws goes through rect()/bar()/text(),
     * which blend their color with this multiplier. Written by push/pop
     * around group passes.
     */
    private float fade = 1f;

    /**
     * ── clip band ────────────────────────────────────────────────────────
     * Vertical band set by beginClip(); boxes created inside it are not
     * hit-tested outside it. Default is "everything goes".
     */
    private float clipTop = -1e9f, clipBot = 1e9f;
    // Window band edges (set in layout()).
    private int winY, winBot;
    private int winW;

    private static final float OPEN_SPEED = 3.4f;
    private static final float ELEM_TIME = 0.8f;

    private float openProg;
    private boolean closing;
    private float closeProg;
    private static final float CLOSE_SPEED = 4.5f;

    private void step() {
        long now = class_156.method_648();
        if (lastNanos == 0L) lastNanos = now;
        // The first frame gets dt = 0 because lastNanos starts unset. A stall longer than 0.1 s
        // counts as 0.1 s, so animations and particles don't leap after a hitch.
        dtSec = clamp((now - lastNanos) / 1_000_000_000f, 0f, 0.1f);
        lastNanos = now;

        openProg += dtSec * OPEN_SPEED;
        if (closing) closeProg += dtSec * CLOSE_SPEED;
        closeFade = closing ? clamp(1f - closeProg, 0f, 1f) : 1f;
        fade = closeFade;
        scrollStep();
    }

    private void scrollStep() {
        // Exponential approach toward the target. At 60 fps k ≈ 0.23, so each frame closes about a
        // quarter of the remaining distance. The min keeps a long frame from overshooting.
        final float k = Math.min(1f, dtSec * 14f);
        listScroll += (listTarget - listScroll) * k;
        setScroll += (setTarget - setScroll) * k;

        float dv = listScroll - lastListScroll;
        lastListScroll = listScroll;
        // Tilt follows scroll speed, not position. Scrolling 4 px down in one frame asks for -2°,
        // clamped to ±6°. It then eases at TILT_SETTLE per second, about 15% per frame at 60 fps,
        // and snaps to zero below 0.01° so it stops drawing rotated.
        final float want = clamp(-dv * TILT_PER_PX, -TILT_MAX, TILT_MAX);
        tiltAmt += (want - tiltAmt) * Math.min(1f, dtSec * TILT_SETTLE);
        if (Math.abs(tiltAmt) < 0.01f) {
            tiltAmt = 0f;
        }
    }

    private static float eased(float p) {
        // Cubic ease-out. p = 0.5 already gives 0.875.
        return 1f - (float) Math.pow(1f - p, 3);
    }

    private float frame(float delay) {
        // Each element takes ELEM_TIME = 0.8 progress units, which is 0.8 / 3.4 ≈ 0.235 s at
        // OPEN_SPEED. Progress before the delay clamps to 0, and progress past the end clamps to
        // 1.
        return eased(clamp((openProg - delay) / ELEM_TIME, 0f, 1f));
    }

    /**
     * ── choreographed reveal (group / order / stagger) ───────────────────
     * Start time of an element: its group's base plus a per-index stagger,
     * so the header comes first, then the tabs, the preview and footer, and
     * the rows cascade last.
     */
    private float seed(int group, int index) {
        float base;
        switch (group) {
            case G_HEAD:
                base = S_HEAD;
                break;
            case G_TABS:
                base = S_TABS;
                break;
            case G_PREV:
                base = S_COLS;
                break;
            case G_FOOT:
                base = 0.88f;
                break;
            default: // G_LIST, G_SET
                base = S_ROWS;
                break;
        }
        // The stagger stops growing after index 9. Row 9 and later all start at 1.10 + 1.98 = 3.08
        // and finish by 3.88, about 1.14 s after opening.
        return base + ROW_STEP * Math.min(index, 9);
    }

    /**
     * Intro progress of the column cards.
     */
    private float colFrame() {
        return frame(S_COLS);
    }

    /**
     * The slide-up is applied before the pivot translate, so it moves the element straight down
     * whatever its rotation. Scale and rotation then happen about (px, py). At p = 0 the element
     * sits 10 px low, at 96% size, fully transparent.
     */
    private void push(class_332 ctx, float p, float px, float py, float deg) {
        ctx.method_51448().pushMatrix();
        // The intro slides up from below while it scales up.
        ctx.method_51448().translate(0f, (1f - p) * 10f);
        ctx.method_51448().translate(px, py);
        float s = 0.96f + 0.04f * p;
        ctx.method_51448().scale(s, s);
        if (deg != 0f) ctx.method_51448().rotate((float) Math.toRadians(deg));
        ctx.method_51448().translate(-px, -py);
        // fade here replaces any outer value. A push inside another push would lose the outer
        // group's intro fade, so passes are never nested.
        fade = closeFade * p;
    }

    /**
     * Restores fade to closeFade, not to an outer push's value, because push/pop pairs are not
     * nested.
     */
    private void pop(class_332 ctx) {
        ctx.method_51448().popMatrix();
        fade = closeFade;
    }

    private float tilt(int index) {
        // index % 3 - 1 cycles through -1, 0, 1, giving multipliers 1.15, 1.0 and 0.85. At tiltAmt
        // 4° the cards lean 4.6°, 4° and 3.4°.
        return tiltAmt * (1f - TILT_VARY * (index % 3 - 1) * 0.5f);
    }

    private int leanRoom() {
        // Extra clip room on each side so tilted card corners aren't cut. At the 6° maximum this
        // is ceil(7.2) + 6 = 14 px.
        return (int) Math.ceil(Math.abs(tiltAmt) * 1.2f) + 6;
    }

    private boolean bool(String id) {
        Setting s = st(id);
        return s != null && s.asBoolean();
    }

    // ┌─────────────────────────────────────────────────────────────────────┐
    // │  Frame                                                               │
    // └─────────────────────────────────────────────────────────────────────┘

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        step();
        // The step runs first so the close fade advances even on the frame that finishes closing.
        if (closing && closeProg >= 1f) {
            finishClose();
            return;
        }

        mx = mouseX;
        my = mouseY;
        // Hits and the tooltip are rebuilt from scratch as each frame draws.
        hits.clear();
        hoverTip = null;
        clipTop = -1e9f;
        clipBot = 1e9f;

        layout();
        tickRoll();

        final boolean rolling = phase != P_IDLE;
        // Heavier on purpose: while you're gambling, the cards should stop
        // being the loudest thing on screen.
        ctx.method_25294(0, 0, field_22789, field_22790,
                withAlpha(0xFF04040A, (int) ((rolling ? 205 : 155) * closeFade)));
        if (rolling) {
            rollOverlay(ctx);
        } else {
            header(ctx);
            tabStrip(ctx);
            listColumn(ctx);
            midColumn(ctx);
            previewColumn(ctx);
            footerBar(ctx);
        }
        tooltip(ctx);
    }

    // ┌─────────────────────────────────────────────────────────────────────┐
    // │  Layout: positions resolved ONCE per frame here; every draw and     │
    // │  every hit-test after reads these fields. Tabs swap content but     │
    // │  never the block's size, so the window doesn't jump.                │
    // └─────────────────────────────────────────────────────────────────────┘

    private void layout() {
        // Backend gui scale, cached for the device-pixel snap
        if (field_22787 != null && field_22787.method_22683() != null) {
            // Zero or negative means no usable scale, and 1 is used instead, because fillDev and
            // border divide by it.
            ss = field_22787.method_22683().method_4495();
            if (ss <= 0f) ss = 1f;
        } else {
            ss = 1f;
        }

        // Block of two columns with the preview to its right, all centered.
        winW = BLOCK_W;
        int totalW = BLOCK_W + PREV_GAP + PREV_W;
        // The full width is 450 + 14 + 215 = 679 px, centred as one unit.
        int left = (field_22789 - totalW) / 2;
        blockX = left;
        prevX = left + BLOCK_W + PREV_GAP;

        headBarH = (int) TOP_BAR + HEAD_PAD * 2 + HEAD_H;
        footBarH = PANEL_PAD * 2 + FOOT_H;
        // Clamped to 150..238. A 480 px tall screen gives 290, which is capped at 238. A 300 px
        // screen gives 110, which is raised to 150.
        contentH = Math.max(150, Math.min(CONTENT_MAX, field_22790 - 19 * 10));
        // Everything except contentH adds up to 33 + 10 + 22 + 10 + 10 + 32 = 117 px, so the
        // window is 355 px tall at full size.
        int inner = headBarH + TAB_BOT_GAP + TAB_H + TAB_BOT_GAP + contentH + FOOT_GAP + footBarH;
        winY = (field_22790 - inner) / 2;
        winBot = winY + inner;

        // ── Header strip (logo pill) ──
        headX = blockX + HEAD_PAD;
        headW = (tr() == null ? 90 : tr().method_1727("COSMETICS")) + 20;
        headY = winY + (int) TOP_BAR + HEAD_PAD;

        // ── Tab strip ──
        tabY = winY + headBarH + TAB_BOT_GAP;

        // ── The cards directly below the tabs ──
        contentY = tabY + TAB_H + TAB_BOT_GAP;
        contentBot = contentY + contentH;

        // ── Bottom bar ──
        footBarY = contentBot + FOOT_GAP;
        footY = footBarY + PANEL_PAD;

        listX = blockX;
        setX = blockX + LIST_W + COL_GAP;
        listTop = contentY;
        listBot = contentBot;
        setTop = contentY;
        setBot = contentBot;
    }

    /**
     * Height reserved under the settings for the extra buttons
     */
    private int extrasHeight() {
        boolean extra = tab == Tab.CAPE || tab == Tab.WARDROBE;
        // 74 = 6 gap + 26 row + 6 gap + 26 row + 10 px margin, which is the height capeExtras and
        // wardrobeExtras draw into.
        return extra ? 74 : 0;
    }

    // ┌─────────────────────────────────────────────────────────────────────┐
    // │  HEADER. the "COSMETICS" pill in the window's top band. It doubles  │
    // │  as the module's enable switch: an accent pill when Cosmetics is    │
    // │  on, a dim one when off. The close pill sits at the right end.      │
    // └─────────────────────────────────────────────────────────────────────┘

    private void header(class_332 ctx) {
        float p = frame(seed(G_HEAD, 0));
        push(ctx, p, blockX + BLOCK_W / 2f, winY + headBarH / 2f, 0f);

        // Window band
        rect(ctx, blockX, winY, BLOCK_W, headBarH, bgMain());
        border(ctx, blockX, winY, BLOCK_W, headBarH, content(LINE));
        bar(ctx, blockX, winY, BLOCK_W, TOP_BAR, ac());

        // Logo pill — carries the module SWITCH (click toggles Cosmetics).
        // On: accent pill. Off: the button colour brightened so it still reads
        // as the primary label.
        Module m = cos();
        boolean on = m != null && m.isEnabled();
        int pill = on ? lighten(ac(), 0.34f) : lighten(BTN_HOVER, 0.10f);
        rect(ctx, headX, headY, headW, HEAD_H, withAlpha(pill, 255));
        border(ctx, headX, headY, headW, HEAD_H, withAlpha(lighten(pill, 0.28f), 255));
        String title = "COSMETICS";
        text(ctx, title, headX + headW / 2f - tr().method_1727(title) / 2f,
                headY + (HEAD_H - 8f) / 2f, on ? TXT_ON_PILL : TXT_MAIN);
        Box b = box(headX, headY, headW, HEAD_H, 0f, headX + headW / 2f, headY + HEAD_H / 2f);
        add(b, "Left click: toggle module  ·  Right click: next theme", (button, bx, by) -> {
            if (button == 1) {
                cycleTheme();
            } else {
                Module mod = cos();
                if (mod != null) mod.toggle();
                blip(mod != null && mod.isEnabled() ? 1.10f : 0.8f);
            }
        });

        // Close X pill — same pill treatment; hover washes it red
        float cw = HEAD_H;
        float cx = blockX + BLOCK_W - HEAD_PAD - cw;
        Box cb = box(cx, headY, cw, HEAD_H, 0f, cx + cw / 2f, headY + HEAD_H / 2f);
        boolean chov = hov(cb);
        int cbg = chov ? BAD_RED : lighten(BTN_HOVER, 0.10f);
        rect(ctx, cx, headY, cw, HEAD_H, withAlpha(cbg, 255));
        border(ctx, cx, headY, cw, HEAD_H, withAlpha(lighten(cbg, 0.28f), 255));
        glyphCross(ctx, cx + cw / 2f, headY + HEAD_H / 2f, 9f, chov ? 0xFF1F0D0D : TXT_MAIN);
        add(cb, "Close", (b2, x, y) -> method_25419());

        pop(ctx);
    }

    /**
     * Right click the header logo: step to the next theme.
     */
    private void cycleTheme() {
        Theme.next();
        blip(1.2f);
    }

    /**
     * ── control primitives ───────────────────────────────────────────
     * A labelled button; a disabled one still shows its tooltip. Returns hovered.
     */
    private boolean btn(class_332 ctx, float x, float y, float w, float h,
                        String label, boolean active, boolean enabled,
                        String tip, Act act) {
        Box b = box(x, y, w, h, 0f, x + w / 2f, y + h / 2f);
        final boolean hovered = enabled && hov(b);

        int bg = !enabled ? ROW_BG : active ? ac() : hovered ? BTN_HOVER : BTN_BG;
        rect(ctx, x, y, w, h, content(bg));
        if (!active || !enabled) border(ctx, x, y, w, h, content(LINE));

        int col = !enabled ? TXT_FAINT : active ? TXT_ON_PILL
                : hovered ? TXT_MAIN : TXT_DIM;
        String shown = fit(label, (int) w - 10);
        text(ctx, shown, x + w / 2f - tr().method_1727(shown) / 2f,
                y + (h - 8f) / 2f, col);

        // A disabled button registers no hit, so a click on it goes to whatever was registered
        // underneath. The tooltip is set by hand instead.
        if (enabled) add(b, tip, act);
        else if (tip != null && b.contains(mx, my)) hoverTip = tip;
        return hovered;
    }

    // ┌─────────────────────────────────────────────────────────────────────┐
    // │  TAB STRIP. five tabs sharing the strip, then the ON/OFF toggle     │
    // │  for the active tab flush on the right.                             │
    // └─────────────────────────────────────────────────────────────────────┘

    private void tabStrip(class_332 ctx) {
        float p = frame(seed(G_TABS, 0));
        push(ctx, p, blockX + BLOCK_W / 2f, tabY + TAB_H / 2f, 0f);

        Tab[] tabs = Tab.values();
        final float onW = 54f;                       // the ON toggle
        final float avail = BLOCK_W - onW - 10f;     // tabs span up to the ON button
        // With five tabs this is (450 - 54 - 10 - 32) / 5 = 70.8 px per tab.
        final float tw = (avail - TAB_GAP * (tabs.length - 1)) / tabs.length;

        float x = blockX;
        for (Tab tb : tabs) {
            boolean active = tb == tab;
            Box b = box(x, tabY, tw, TAB_H, 0f, x + tw / 2f, tabY + TAB_H / 2f);
            boolean hovered = hov(b);

            rect(ctx, x, tabY, tw, TAB_H, content(active ? ROW_HOVER : hovered ? BTN_HOVER : BTN_BG));
            border(ctx, x, tabY, tw, TAB_H, content(LINE));
            if (active) bar(ctx, x, tabY + TAB_H - 2f, tw, 2f, ac());

            int col = active ? TXT_MAIN : hovered ? TXT_MAIN : TXT_DIM;
            text(ctx, tb.label, x + tw / 2f - tr().method_1727(tb.label) / 2f,
                    tabY + (TAB_H - 8f) / 2f, col);

            // Each lambda captures its own loop tab.
            add(b, null, (button, bbx, bby) -> setTab(tb));
            x += tw + TAB_GAP;
        }

        // ON toggle — the active tab's main feature on/off: green when on,
        // a plain button when off; the state text IS the face.
        boolean on = categoryOn();
        float ox = blockX + BLOCK_W - onW;
        Box ob = box(ox, tabY, onW, TAB_H, 0f, ox + onW / 2f, tabY + TAB_H / 2f);
        boolean ohov = hov(ob);
        if (on) {
            rect(ctx, ox, tabY, onW, TAB_H, withAlpha(OK_GREEN, 255));
            border(ctx, ox, tabY, onW, TAB_H, withAlpha(lighten(OK_GREEN, 0.32f), 255));
        } else {
            rect(ctx, ox, tabY, onW, TAB_H, content(ohov ? BTN_HOVER : BTN_BG));
            border(ctx, ox, tabY, onW, TAB_H, content(LINE));
        }
        String lbl = on ? "ON" : "OFF";
        text(ctx, lbl, ox + onW / 2f - tr().method_1727(lbl) / 2f,
                tabY + (TAB_H - 8f) / 2f, on ? 0xFF0A1A0C : ohov ? TXT_MAIN : TXT_DIM);
        add(ob, "Toggle " + tab.label.toLowerCase(), (button, bbx, bby) -> toggleCategory());

        pop(ctx);
    }

    private void setTab(Tab next) {
        if (next == tab) return;
        tab = next;
        // The preview resets: the back for CAPE, straight ahead otherwise.
        previewYaw = next == Tab.CAPE ? 180f : 0f;
        previewPitch = 0f;
        // New tab, new list — both columns rewind, and re-animate from the top
        listTarget = 0f;
        listScroll = 0f;
        setTarget = 0f;
        setScroll = 0f;
        lastListScroll = 0f;
        // The column re-runs its intro when the tab changes
        openProg = Math.min(openProg, S_COLS);
        blip(1.0f);
    }

    /**
     * The active tab's on/off state (for the ON toggle's look)
     */
    private boolean categoryOn() {
        switch (tab) {
            case MODELS:
                return bool("wings");
            case HALO:
                return bool("halo");
            case TRAILS:
                return bool("trail");
            case WARDROBE:
                Module m = cos();
                return m != null && m.isEnabled();
            default: // CAPE — "on" = a real cape is currently worn
                String f = selectedCape();
                return f != null && !f.isEmpty() && !f.equalsIgnoreCase("none");
        }
    }

    /**
     * Flip the active tab's feature ON ↔ OFF, with the toggle blip.
     */
    private void toggleCategory() {
        if (tab == Tab.WARDROBE) {
            // "ON" here is the COSMETICS MODULE switch.
            Module mod = cos();
            if (mod != null) mod.toggle();
            blip(mod != null && mod.isEnabled() ? 1.10f : 0.8f);
            return;
        }
        if (tab == Tab.CAPE) {
            // OFF wears no real cape (selection moves to "None", remembering the
            // file); ON picks the remembered one back up, or the first available
            // when there's nothing remembered yet.
            String f = selectedCape();
            // Empty and "None" (any case) both count as no cape.
            boolean on = f != null && !f.isEmpty() && !f.equalsIgnoreCase("none");
            if (on) {
                lastCapeFile = f;
                selectCape("None");
            } else {
                // Falls back to the first file in the folder. With an empty folder nothing is
                // selected, and only the blip plays.
                String want = lastCapeFile != null && !lastCapeFile.isEmpty() ? lastCapeFile : firstCape();
                if (want != null) selectCape(want);
            }
            blip(on ? 0.8f : 1.10f);
            return;
        }
        String id = tab == Tab.MODELS ? "wings" : tab == Tab.HALO ? "halo" : "trail";
        Setting s = st(id);
        if (s == null) return;
        boolean now = !s.asBoolean();
        s.value = now ? 1.0 : 0.0;
        s.fireOnChange();
        blip(now ? 1.10f : 0.8f);
    }

    // ┌─────────────────────────────────────────────────────────────────────┐
    // │  CATALOG LIST. the active tab's catalog as cards: wings and tails,  │
    // │  halo styles, trail types, loadouts or capes.                       │
    // └─────────────────────────────────────────────────────────────────────┘

    private List<Row> rows() {
        List<Row> out = new ArrayList<>();
        switch (tab) {
            case MODELS: {
                // Wing models and tails are separate selections: a wing and a tail
                // can be worn together.
                String[] wings = Cosmetics.WING_MODEL_MODES;
                for (int i = 0; i < wings.length; i++)
                    out.add(new Row(new WingIdx(i), wings[i], null, null, wings[i], false));
                // The tail's index 0 is added by hand with its own label, so the loop below starts
                // at 1.
                out.add(new Row(new TailIdx(0), "None (tail)", "TAIL", null, "Wear no tail", false));
                String[] tails = Cosmetics.TAIL_MODEL_MODES;
                for (int i = 1; i < tails.length; i++)
                    out.add(new Row(new TailIdx(i), tails[i], "TAIL", null, tails[i], false));
                break;
            }
            case HALO:
                for (int i = 0; i < HALO_STYLES.length; i++)
                    out.add(new Row(i, HALO_STYLES[i], null, HALO_BLURBS[i], HALO_BLURBS[i], false));
                break;
            case TRAILS:
                for (int i = 0; i < TRAIL_TYPES.length; i++)
                    out.add(new Row(i, TRAIL_TYPES[i], null, TRAIL_BLURBS[i], null, false));
                break;
            case WARDROBE: {
                // Saved loadouts: click wears, right click deletes. The trailing
                // "New from current" row saves what's worn now.
                String activeName = wardrobe().activeName();
                for (Wardrobe.Loadout l : wardrobe().list()) {
                    String tip = l.name()
                            + (l.cape().isEmpty() ? "  ·  no cape" : "  ·  " + pretty(l.cape()))
                            + "  ·  click: wear, right click: delete";
                    out.add(new Row(l.name(), l.name(), l.name().equals(activeName) ? "ON" : null,
                            null, tip, false));
                }
                out.add(new Row(WARDROBE_NEW, "New from current", "+", null,
                        "Snapshot what you are wearing right now as a new loadout", false));
                break;
            }
            default: {
                // No real cape is a legitimate state: "None" first, then the folder's
                // contents. A wearer with zero capes sees one row, not an empty list.
                out.add(new Row("None", "None", null, null, "Wear no cape", false));
                for (CapeManager.CapeEntry e : capeList()) {
                    String tip = e.animated()
                            ? e.fileName() + "  ·  animated"
                            : e.fileName() + "  ·  " + e.width() + "x" + e.height();
                    out.add(new Row(e.fileName(), pretty(e.fileName()), null, null, tip,
                            e.animated()));
                }
                break;
            }
        }
        return out;
    }

    /**
     * A cape file name as the list should SHOW it — drop the extension and
     * turn separators into spaces so "Berry_Pop.png" reads "Berry Pop". The
     * value stays the raw file name (that's what the cape setter needs).
     */
    private static String pretty(String file) {
        if (file == null) return "";
        String s = file;
        int dot = s.lastIndexOf('.');
        // dot > 0 keeps a leading-dot name like ".png" whole. "Berry_Pop.png" becomes "Berry Pop".
        if (dot > 0) s = s.substring(0, dot);
        return s.replace('_', ' ').replace('-', ' ').trim();
    }

    /**
     * Wing model index from the wingModel setting; falls back to wingMode - 1
     * when there is no wingModel setting.
     */
    private int wingIndex() {
        Setting s = st("wingModel");
        if (s != null) return (int) s.value;
        // wingMode 3 maps to index 2. A wingMode of 0 also maps to index 0.
        return Math.max(0, mode("wingMode") - 1);
    }

    private void setWingIndex(int i) {
        Setting s = st("wingModel");
        if (s != null) {
            s.value = i;
            s.fireOnChange();
            return;
        }
        Setting wm = st("wingMode");
        if (wm != null) {
            // The inverse of the fallback in wingIndex(): index 2 is stored as wingMode 3.
            wm.value = i + 1;
            wm.fireOnChange();
        }
    }

    /**
     * The tail is one index over the FULL model list (0 = None) — the setting itself
     */
    private int tailIndex() {
        Setting s = st("tailModel");
        return s == null ? 0 : (int) s.value;
    }

    private void setTailIndex(int i) {
        Setting s = st("tailModel");
        if (s == null) return;
        s.value = i;
        s.fireOnChange();
    }

    private boolean isSelected(Object value) {
        switch (tab) {
            case MODELS:
                // Wing rows and tail rows are tracked separately; each is lit by its own settings.
                if (value instanceof WingIdx w) return wingIndex() == w.index();
                if (value instanceof TailIdx t) return tailIndex() == t.index();
                return false;
            case HALO:
                return value instanceof Integer i && mode("haloStyle") == i;
            case TRAILS:
                return value instanceof Integer i && mode("trailType") == i;
            case WARDROBE:
                return value instanceof String s && s.equals(wardrobe().activeName());
            default: // CAPE: "None" followed by real files, matched by name
                String want = String.valueOf(value);
                String cur = selectedCape();
                // An empty selection lights the "None" row, so exactly one cape row is lit.
                if (cur != null && !cur.isEmpty()) return cur.equalsIgnoreCase(want);
                return want.equalsIgnoreCase("none");
        }
    }

    private void select(Object value) {
        switch (tab) {
            case MODELS:
                // Wing rows set the wing; tail rows set the tail.
                if (value instanceof WingIdx w) setWingIndex(w.index());
                else if (value instanceof TailIdx t) setTailIndex(t.index());
                break;
            case HALO:
                if (value instanceof Integer i) setMode("haloStyle", i);
                break;
            case TRAILS:
                if (value instanceof Integer i) setMode("trailType", i);
                break;
            case WARDROBE:
                // Picking a loadout WEARS it; the new row snapshots what's worn now.
                if (WARDROBE_NEW.equals(value)) {
                    // Named from the current count, so with 3 loadouts it saves "Loadout 4". A
                    // null result plays no success blip.
                    if (wardrobe().saveCurrent("Loadout " + (wardrobe().list().size() + 1)) != null)
                        blip(1.15f);
                    break;
                }
                if (value instanceof String s) wardrobe().apply(s);
                break;
            default: {
                String f = String.valueOf(value);
                // Remember the picked file (except None) so the category toggle
                // can bring it back after switching OFF
                if (!f.equalsIgnoreCase("none")) lastCapeFile = f;
                selectCape(f);
                break;
            }
        }
        blip(1.05f);
    }

    private void setMode(String id, int index) {
        Setting s = st(id);
        if (s == null) return;
        s.value = index;
        s.fireOnChange();
    }

    private void listColumn(class_332 ctx) {
        final float cp = colFrame();
        // Column card
        push(ctx, cp, listX + LIST_W / 2f, (listTop + listBot) / 2f, 0f);
        rect(ctx, listX, listTop, LIST_W, listBot - listTop, content(CARD_BG));
        border(ctx, listX, listTop, LIST_W, listBot - listTop, content(LINE));
        bar(ctx, listX, listTop, LIST_W, TOP_BAR, ac());
        pop(ctx);

        List<Row> rows = rows();
        // TRAILS cards are taller to fit the blurb line and the particle strip.
        int itemH = tab == Tab.TRAILS ? TRAIL_ITEM_H : ITEM_H;
        // n rows take n × (h + 5) - 5 px. Ten 24 px rows give 285. With the 219 px view at full
        // height, that is 66 px of scroll.
        float total = rows.isEmpty() ? 0 : rows.size() * (itemH + ITEM_GAP) - ITEM_GAP;
        float view = listBot - listTop - CARD_PAD * 2 - TOP_BAR;
        listMax = Math.max(0, total - view);
        listTarget = clamp(listTarget, 0, listMax);
        listScroll = clamp(listScroll, 0, listMax);

        final int room = leanRoom();
        beginClip(ctx, listX - room, listTop + TOP_BAR, LIST_W + 2f * room,
                listBot - listTop - TOP_BAR);
        float y = listTop + TOP_BAR + CARD_PAD - listScroll;
        for (int i = 0; i < rows.size(); i++) {
            // Cards more than half a pad outside the column are not drawn, and so register no hit.
            if (y + itemH >= listTop - CARD_PAD / 2f && y <= listBot + CARD_PAD / 2f)
                listCard(ctx, rows.get(i), i, y, itemH);
            y += itemH + ITEM_GAP;
        }
        endClip(ctx);

        if (rows.isEmpty()) {
            String none = tab == Tab.CAPE ? "No capes in the folder" : "Nothing here";
            text(ctx, none, listX + LIST_W / 2f - tr().method_1727(none) / 2f,
                    listTop + (listBot - listTop) / 2f - 4f, TXT_FAINT);
        }
        scrollbar(ctx, listX + LIST_W - 4f, listTop + TOP_BAR + 3f,
                listBot - listTop - TOP_BAR - 6f, listScroll, listMax, view);
    }

    private void listCard(class_332 ctx, Row row, int index, float y, int itemH) {
        final float p = frame(seed(G_LIST, index));
        final float deg = tilt(index);
        float x = listX + CARD_PAD;
        float w = LIST_W - CARD_PAD * 2;
        float cx = x + w / 2f, cy = y + itemH / 2f;

        push(ctx, p, cx, cy, deg);
        // Same angle and pivot as the push above, so the hit area turns with the drawn card.
        Box b = box(x, y, w, itemH, deg, cx, cy);
        boolean hovered = hov(b);
        boolean sel = isSelected(row.value());

        rect(ctx, x, y, w, itemH, content(sel ? ROW_HOVER : hovered ? CARD_HOVER : ROW_BG));
        border(ctx, x, y, w, itemH, content(LINE));

        // Selection rail: purple for animated capes, accent
        // otherwise; dimmed when not the selected value.
        int barCol = row.animated() ? ANIM_BAR : ac();
        bar(ctx, x, y, LEFT_BAR, itemH, sel ? barCol : withAlpha(barCol, BAR_DIM_A));

        float tx = x + LEFT_BAR + 7f;
        if (tab == Tab.TRAILS) {
            text(ctx, row.label(), tx, y + 9f, sel ? TXT_MAIN : TXT_DIM);
            text(ctx, fit(row.blurb(), (int) (w - 96f)), tx, y + 22f, TXT_FAINT);
            if (row.value() instanceof Integer type) {
                trailStrip(ctx, x + w - 76f, y + 8f, 68f, itemH - 16f, type);
            }
        } else {
            String label = fit(row.label(), (int) (w - (row.badge() == null ? 22f : 62f)));
            text(ctx, label, tx, y + (itemH - 8) / 2f, sel ? TXT_MAIN : TXT_DIM);
            if (row.badge() != null) {
                float bw = tr().method_1727(row.badge()) + 9f;
                float bbx = x + w - bw - 6f;
                rect(ctx, bbx, y + itemH / 2f - 6.5f, bw, 13f, content(BTN_BG));
                text(ctx, row.badge(), bbx + (bw - tr().method_1727(row.badge())) / 2f,
                        y + itemH / 2f - 4f, TXT_FAINT);
            }
        }
        // Left click selects; right click on a saved loadout deletes it.
        add(b, row.tip(), (button, bx, by) -> {
            // Right click deletes only a real loadout. The "New from current" row always falls
            // through to select().
            if (tab == Tab.WARDROBE && button == 1 && row.value() instanceof String s
                    && !WARDROBE_NEW.equals(s)) {
                wardrobe().delete(s);
                blip(0.8f);
                return;
            }
            select(row.value());
        });
        pop(ctx);
    }

    /**
     * A faint plume of travelling specks on the TRAILS rows
     */
    private void trailStrip(class_332 ctx, float x, float y, float w, float h, int type) {
        // Seconds, wrapping every 100 s. f places each speck from 0 at the left to 1 at the right
        // of the strip.
        float time = (class_156.method_658() % 100000L) / 1000f;
        int count = type == 0 ? 20 : type == 1 ? 13 : 16;
        int col = trailColor();
        for (int i = 0; i < count; i++) {
            float f = ((i / (float) count) + time * (0.22f + type * 0.09f)) % 1f;
            float px = x + f * w;
            float amp = type == 0 ? 0.18f : type == 1 ? 0.34f : 0.44f;
            float py = y + h / 2f + (float) Math.sin(f * 8.5f + i * 1.7f) * h * amp;
            float size = type == 0 ? 1f : type == 1 ? 1.5f : 1.2f;
            // Specks fade from alpha 240 at the left to 55 at the right.
            int alpha = (int) (55 + 185 * (1f - f));
            rect(ctx, px, py, size, size, withAlpha(col, alpha));
        }
    }

    // ┌─────────────────────────────────────────────────────────────────────┐
    // │  SETTING LIST. the active tab's controls, generated from the        │
    // │  module's own {@link Setting}s: the kind (checkbox, slider, mode)   │
    // │  is read off each setting. Click to toggle / cycle / drag-set.      │
    // └─────────────────────────────────────────────────────────────────────┘

    private static final int K_CHECK = 0, K_SLIDER = 1, K_MODE = 2;

    private static int kindOf(Setting s) {
        // Kind comes only from the setting's shape. More than one mode makes a mode row. A range
        // of at least 1.5 makes a slider. Anything else, including a 0..1 number, is shown and
        // toggled as a checkbox.
        if (s.modes != null && s.modes.length > 1) return K_MODE;
        // slider = it has a real numeric range wider than a boolean's 0/1
        if (s.max - s.min >= 1.5) return K_SLIDER;
        return K_CHECK;
    }

    private static String nameOf(Setting s) {
        return s.name == null ? "" : s.name;
    }

    private static boolean visibleOf(Setting s) {
        return s.isVisible();
    }

    private static String modeLabel(Setting s) {
        if (s.modes == null || s.modes.length == 0) return "";
        int i = clamp((int) s.value, 0, s.modes.length - 1);
        return s.modes[i];
    }

    /**
     * ── cape catalog access ──────────────────────────────────────────────
     */
    private List<CapeManager.CapeEntry> capeList() {
        List<CapeManager.CapeEntry> l = capes().getCapes();
        return l == null ? new ArrayList<>() : l;
    }

    private String selectedCape() {
        String f = capes().getSelectedFile();
        return f == null ? "" : f;
    }

    /**
     * Select by FILE NAME, resolved at runtime through reflection: a matching
     * setter first, then a matching field. Passing "None" picks the
     * manager's own no-cape state.
     */
    private void selectCape(String file) {
        CapeManager cm = capes();
        if (cm == null) return;
        final String want = file == null ? "" : file;
        final CapeManager.CapeEntry entry = capeEntry(want);

        // (name-or-entry) selection setters, best-effort
        Method m = resolveCapeSetter(cm);
        if (m != null) {
            try {
                Class<?> param = m.getParameterTypes()[0];
                Object arg = param == String.class ? want : entry;
                if (arg != null || param == String.class) {
                    m.invoke(cm, arg);
                    return;
                }
            } catch (Throwable ignored) {
            }
        }
        // Field fallback for a "selectedFile"-style field
        for (String name : new String[]{"selectedFile", "selected", "current", "currentCape", "selectedCape"}) {
            try {
                Field f = cm.getClass().getDeclaredField(name);
                f.setAccessible(true);
                if (f.getType() == String.class) {
                    f.set(cm, want);
                    return;
                }
                if (entry != null && f.getType().isInstance(entry)) {
                    f.set(cm, entry);
                    return;
                }
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Resolved once per JVM and shared by every screen instance. The flag is set before searching,
     * so a failed search caches null and is never retried. Only public methods are seen, and the
     * name order is the priority order.
     */
    private static Method resolveCapeSetter(CapeManager cm) {
        if (capeSetterResolved) return capeSetter;
        capeSetterResolved = true;
        String[] names = {"setSelectedFile", "setSelected", "select", "selectCape",
                "setCape", "setCurrent", "setCurrentCape", "setSelectedCape"};
        for (String n : names) {
            for (Method m : cm.getClass().getMethods()) {
                if (!m.getName().equals(n) || m.getParameterCount() != 1) continue;
                Class<?> param = m.getParameterTypes()[0];
                if (param == String.class || param == CapeManager.CapeEntry.class) {
                    capeSetter = m;
                    return capeSetter;
                }
            }
        }
        return null;
    }

    /**
     * Open the capes FOLDER in the OS file manager. Tries the manager's own
     * open methods first, then its folder getters (by reflection); failing
     * those, opens <run directory>/calridor/capes.
     */
    private void openCapeFolder() {
        CapeManager cm = capes();
        // Method accessors (no args)
        if (cm != null) {
            for (String n : new String[]{"openFolder", "openCapeFolder", "openDirectory", "open"}) {
                try {
                    // The first no-argument method that exists and runs without throwing wins. One
                    // that throws counts as a miss and the next name is tried.
                    cm.getClass().getMethod(n).invoke(cm);
                    return;
                } catch (Throwable ignored) {
                }
            }
            // Path/String getters to open yourself
            for (String n : new String[]{"getFolder", "getCapeFolder", "getCapesFolder",
                    "getDirectory", "getDir", "getPath"}) {
                try {
                    Object v = cm.getClass().getMethod(n).invoke(cm);
                    if (openPath(v)) return;
                } catch (Throwable ignored) {
                }
            }
        }
        // Last resort: the default folder.
        openPath(field_22787 == null ? new File("calridor/capes")
                : new File(field_22787.field_1697, "calridor/capes"));
    }

    /**
     * Open a File/Path/String in the OS file manager. Creates the directory if needed
     */
    private static boolean openPath(Object v) {
        try {
            File f = null;
            if (v instanceof File file) f = file;
            else if (v instanceof Path path) f = path.toFile();
            else if (v instanceof String s) f = new File(s);
            if (f == null) return false;
            // A missing folder is created first. If that fails, false is returned so the caller
            // tries its next source.
            if (!f.exists() && !f.mkdirs()) return false;
            // class_156.method_668().method_673(URI) — opens a folder in the OS file manager
            class_156.method_668().method_673(f.toURI());
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * the first cape's file, or null when the folder is empty
     */
    private String firstCape() {
        List<CapeManager.CapeEntry> l = capeList();
        return l.isEmpty() ? null : l.get(0).fileName();
    }

    /**
     * The manager's entry for a file name (or null)
     */
    private CapeManager.CapeEntry capeEntry(String file) {
        if (file == null || file.isEmpty()) return null;
        // Names are matched without case, as they are in isSelected.
        for (CapeManager.CapeEntry e : capeList())
            if (file.equalsIgnoreCase(e.fileName())) return e;
        return null;
    }

    /**
     * Cosmetics "Animate Own Cape": the module's setting if it has one, else
     * the local backing
     */
    private boolean animateCape() {
        Setting s = st("animateOwnCape");
        // The local value lives only in this screen instance, so a new screen starts it at true
        // again.
        return s == null ? localAnimateCape : s.asBoolean();
    }

    private void setAnimateCape(boolean v) {
        Setting s = st("animateOwnCape");
        if (s == null) {
            localAnimateCape = v;
            return;
        }
        s.value = v ? 1.0 : 0.0;
        s.fireOnChange();
    }

    /**
     * The setting list for ONE tab — its own sections, each with a dim
     * uppercase group label above its rows.
     */
    private List<Object> settingRows() {
        List<Object> out = new ArrayList<>();
        switch (tab) {
            case MODELS: {
                out.add("WINGS");
                addIds(out, WING_IDS);
                out.add("TAIL");
                addIds(out, TAIL_IDS);
                break;
            }
            case HALO:
                out.add("HALO");
                addIds(out, HALO_IDS);
                break;
            case TRAILS:
                out.add("TRAIL");
                addIds(out, TRAIL_IDS);
                out.add("JUMP");
                addIds(out, JUMP_IDS);
                break;
            default: // CAPE and WARDROBE have no section of their own
                break;
        }
        out.add("SHARED");
        addIds(out, SHARED_IDS);
        if (tab != Tab.CAPE) {
            out.add("ADVANCED");
            addIds(out, ADVANCED_IDS);
        }
        // A group label with no rows under it is dropped
        List<Object> clean = new ArrayList<>();
        for (int i = 0; i < out.size(); i++) {
            Object o = out.get(i);
            // Drops a label followed by another label or by the end. For ["TAIL", "SHARED", s1]
            // only "TAIL" goes. A label is therefore never left without rows under it.
            if (o instanceof String && (i + 1 >= out.size() || out.get(i + 1) instanceof String)) continue;
            clean.add(o);
        }
        return clean;
    }

    private void addIds(List<Object> out, String[] ids) {
        for (String id : ids) {
            // These ids are chosen by clicking list cards, so they never appear as setting rows,
            // even though some are listed in the id arrays.
            if (id.equals("wingMode") || id.equals("wingModel") || id.equals("haloStyle")
                    || id.equals("trailType") || id.equals("tailModel"))
                continue; // selection by list
            Setting s = st(id);
            if (s == null) continue;
            // Only the RESPECT_VISIBLE ids are hidden by their visibility rule.
            if (respectVisible(id) && !visibleOf(s)) continue;
            out.add(s);
        }
    }

    private static boolean respectVisible(String id) {
        for (String r : RESPECT_VISIBLE) if (r.equals(id)) return true;
        return false;
    }

    /**
     * Row height for a group label or a setting
     */
    private static float rowHeight(Object o) {
        if (o instanceof String) return 18f;
        return kindOf((Setting) o) == K_SLIDER ? SLIDER_H : ROW_H;
    }

    private void midColumn(class_332 ctx) {
        final float cp = colFrame();
        // Column card
        push(ctx, cp, setX + SET_W / 2f, (setTop + setBot) / 2f, 0f);
        rect(ctx, setX, setTop, SET_W, setBot - setTop, content(CARD_BG));
        border(ctx, setX, setTop, SET_W, setBot - setTop, content(LINE));
        bar(ctx, setX, setTop, SET_W, TOP_BAR, ac());
        pop(ctx);

        int extras = extrasHeight();
        float areaTop = setTop + TOP_BAR;
        float areaBot = setBot - extras;

        List<Object> items = settingRows();
        float total = 0;
        // Each row also takes a 2 px gap, which must match the y step in the drawing loop below.
        for (Object o : items) total += rowHeight(o) + 2f;
        // The scroll area ends above the extras, so on CAPE and WARDROBE rows never scroll under
        // the buttons.
        float view = areaBot - areaTop - CARD_PAD * 2;
        setMax = Math.max(0, total - view);
        setTarget = clamp(setTarget, 0, setMax);
        setScroll = clamp(setScroll, 0, setMax);

        beginClip(ctx, setX, areaTop, SET_W, areaBot - areaTop);
        float y = areaTop + CARD_PAD - setScroll;
        int index = 0;
        for (Object o : items) {
            float h = rowHeight(o);
            if (y + h >= areaTop - CARD_PAD / 2f && y <= areaBot + CARD_PAD / 2f) {
                if (o instanceof String label) groupLabel(ctx, label, index, y);
                else settingRow(ctx, (Setting) o, index, y, h);
            }
            y += h + 2f;
            index++;
        }
        endClip(ctx);
        scrollbar(ctx, setX + SET_W - 4f, areaTop + TOP_BAR, areaBot - areaTop - TOP_BAR - 3f,
                setScroll, setMax, view);

        if (extras > 0) {
            if (tab == Tab.WARDROBE) wardrobeExtras(ctx, areaBot);
            else capeExtras(ctx, areaBot);
        }
    }

    private void groupLabel(class_332 ctx, String label, int index, float y) {
        final float p = frame(seed(G_SET, index));
        push(ctx, p, setX + SET_W / 2f, y + 9f, 0f);
        text(ctx, label, setX + PANEL_PAD + 1, y + 6f, TXT_FAINT);
        // A hairline after the label across the rest of the width
        float lx = setX + PANEL_PAD + 1 + tr().method_1727(label) + 6f;
        rect(ctx, lx, y + 9f, setX + SET_W - PANEL_PAD - 1 - lx, 1f, content(LINE));
        pop(ctx);
    }

    private void settingRow(class_332 ctx, Setting s, int index, float y, float h) {
        final float p = frame(seed(G_SET, index));
        final float x = setX + PANEL_PAD + 1;
        final float w = SET_W - PANEL_PAD * 2 - 2;
        final float cx = x + w / 2f, cy = y + h / 2f;

        push(ctx, p, cx, cy, 0f);
        Box b = box(x, y, w, h, 0f, cx, cy);
        boolean hovered = hov(b);

        rect(ctx, x, y, w, h, content(hovered ? ROW_HOVER : ROW_BG));
        border(ctx, x, y, w, h, content(LINE));

        final int kind = kindOf(s);
        final String label = nameOf(s);
        final String id = idOf(s);
        final boolean isColor = id.toLowerCase().endsWith("color");

        if (kind == K_CHECK) {
            boolean on = s.asBoolean();
            text(ctx, fit(label, (int) (w - 34)), x + 8f, y + (h - 8f) / 2f, on ? TXT_MAIN : TXT_DIM);

            float bs = 14f;
            float px = x + w - bs - 8f, py = y + (h - bs) / 2f;
            int mark = on ? OK_GREEN : BAD_RED;
            rect(ctx, px, py, bs, bs, withAlpha(mark, 255));
            border(ctx, px, py, bs, bs, withAlpha(lighten(mark, 0.35f), 255));
            if (on) glyphTick(ctx, px + bs / 2f, py + bs / 2f, bs - 5f, 0xFF10190F);
            else glyphCross(ctx, px + bs / 2f, py + bs / 2f, bs - 6f, 0xFF1F0D0D);
        } else if (kind == K_MODE) {
            text(ctx, fit(label, (int) (w * 0.5f)), x + 8f, y + (h - 8f) / 2f, TXT_DIM);
            String v = modeLabel(s);
            String shown = fit(v, (int) (w * 0.45f));
            text(ctx, shown, x + w - 8f - tr().method_1727(shown), y + (h - 8f) / 2f, VAL_TINT);
        } else {
            // SLIDER (hue-coloured fill for *Color)
            double range = Math.max(1e-6, s.max - s.min);
            float f = (float) clamp((s.value - s.min) / range, 0, 1);

            text(ctx, fit(label, (int) (w - 60)), x + 8f, y + 5f, TXT_DIM);
            String v = fmt(s.value);
            text(ctx, v, x + w - 8f - tr().method_1727(v), y + 5f, VAL_TINT);

            float bx = x + 8f, bw = w - 16f, by = y + h - 9f;
            rect(ctx, bx, by, bw, 3f, content(BTN_BG));
            // Hue is value / max(1, max). A 0..360 value of 180 maps to hue 0.5.
            int fill = isColor
                    ? Color.getHSBColor((float) (s.value / Math.max(1.0, s.max)), 0.75f, 1f).getRGB()
                    : ac();
            bar(ctx, bx, by, Math.max(2f, bw * f), 3f, fill);
            rect(ctx, bx + Math.max(0, bw * f) - 1.5f, by - 2.5f, 3f, 8f, TXT_MAIN);

            // Cache this slider's track while it's hovered/dragged
            if (hovered || dragSlider == s) {
                dragBarX = bx;
                dragBarW = bw;
            }
        }

        add(b, null, (button, bmx, bmy) -> interact(s, button, bmx));
        pop(ctx);
    }

    private void interact(Setting s, int button, double mouseX) {
        int kind = kindOf(s);
        if (kind == K_CHECK) {
            boolean on = !s.asBoolean();
            s.value = on ? 1.0 : 0.0;
            s.fireOnChange();
            blip(on ? 1.10f : 0.85f);
        } else if (kind == K_MODE) {
            int len = s.modes.length;
            int cur = clamp((int) s.value, 0, len - 1);
            // Right click steps backwards, and any other button steps forwards, wrapping both
            // ways. With 3 modes, back from 0 gives 2.
            s.value = button == 1 ? (cur - 1 + len) % len : (cur + 1) % len;
            s.fireOnChange();
            blip(1.0f);
        } else {
            dragSlider = s;
            setSlider(s, mouseX);
        }
    }

    private String idOf(Setting s) {
        String[][] all = {SHARED_IDS, WING_IDS, TAIL_IDS, HALO_IDS, TRAIL_IDS, JUMP_IDS, ADVANCED_IDS};
        // Matches by identity against each listed id, so a setting outside these arrays yields ""
        // and never gets the color treatment. This runs once per visible row per frame.
        for (String[] arr : all) for (String id : arr) if (st(id) == s) return id;
        return "";
    }

    private void setSlider(Setting s, double mouseX) {
        // Before any slider row has been hovered and drawn, no track is cached, and the click does
        // nothing.
        if (dragBarW <= 0) return;
        // Uses the track rect cached at hover time
        double f = clamp((mouseX - dragBarX) / dragBarW, 0, 1);
        double v = s.min + (s.max - s.min) * f;
        // Wide ranges snap to whole numbers, narrow ones to 2dp
        if (s.max - s.min >= 12) v = Math.round(v);
        else v = Math.round(v * 100.0) / 100.0;
        if (v != s.value) {
            s.value = v;
            s.fireOnChange();
        }
    }

    private static String fmt(double v) {
        // Whole values within 1e-4 print without decimals, so 3.00001 reads "3" and 0.5 reads
        // "0.50". String.format uses the default locale, so the decimal separator follows it.
        if (Math.abs(v - Math.rint(v)) < 1e-4) return String.valueOf((long) Math.rint(v));
        return String.format("%.2f", v);
    }

    /**
     * ── cape extras (shown only on the CAPE tab) ─────────────────────────
     * A legend for the animated/normal rail colours, then two buttons:
     * Open Folder (opens the capes folder) and Refresh (rescans the list).
     */
    private void capeExtras(class_332 ctx, float y) {
        final float p = frame(seed(G_SET, 6));
        final float x = setX + PANEL_PAD + 1;
        final float w = SET_W - PANEL_PAD * 2 - 2;
        final float top = y + EXTRA_GAP;
        push(ctx, p, x + w / 2f, top + EXTRA_H, 0f);

        rect(ctx, x, y, w, 1f, content(LINE));

        // Row 1 — legend: purple rail for animated capes, dimmed accent for normal ones.
        float half = (w - EXTRA_GAP) / 2f;
        float sw = 4f, sh = 12f;
        float sy = top + (EXTRA_H - sh) / 2f;
        bar(ctx, x, sy, sw, sh, ANIM_BAR);
        text(ctx, "Animated", x + sw + 7f, sy + 2f, TXT_DIM);
        float nx = x + half + EXTRA_GAP;
        bar(ctx, nx, sy, sw, sh, withAlpha(ac(), BAR_DIM_A));
        text(ctx, "Normal", nx + sw + 7f, sy + 2f, TXT_DIM);

        // Buttons
        float row2 = top + EXTRA_H + EXTRA_GAP;
        btn(ctx, x, row2, half, EXTRA_H, "Open Folder", false, true,
                "Open the capes folder", (button, bx, by) -> openCapeFolder());
        btn(ctx, x + half + EXTRA_GAP, row2, half, EXTRA_H, "Refresh", false, true,
                "Rescan the folder", (button, bx, by) -> {
                    capes().refresh();
                    blip(1.15f);
                });
        pop(ctx);
    }

    private void footerBar(class_332 ctx) {
        final float p = frame(seed(G_FOOT, 0));
        push(ctx, p, blockX + BLOCK_W / 2f, footBarY + footBarH / 2f, 0f);

        rect(ctx, blockX, footBarY, BLOCK_W, footBarH, bgMain());
        border(ctx, blockX, footBarY, BLOCK_W, footBarH, content(LINE));

        // GAMBLE (main) + UNDO. Both are disabled while a roll is running.
        final float fx = blockX + PANEL_PAD;
        final float uw = 74f;
        // 450 - 14 - 74 - 6 = 356 px for GAMBLE.
        final float gw = BLOCK_W - PANEL_PAD * 2 - uw - EXTRA_GAP;
        // On WARDROBE a left click reaches startRoll with no targets, which only blips low.
        btn(ctx, fx, footY, gw, FOOT_H,
                "GAMBLE", false, phase == P_IDLE,
                tab == Tab.WARDROBE
                        ? "The wardrobe is not gambleable  ·  Right click: roll everything else"
                        : "Left click: roll " + tab.label.toLowerCase()
                        + "  ·  Right click: roll everything",
                (button, bx, by) -> startRoll(button == 1));
        // Enabled by either a snapshot for this tab or a roll-all snapshot. Each mouse button then
        // checks for its own snapshot and blips low when it has none.
        boolean canUndo = undoOne.containsKey(tab) || undoAll != null;
        btn(ctx, fx + gw + EXTRA_GAP, footY, uw, FOOT_H,
                "UNDO", false, canUndo && phase == P_IDLE,
                "Left click: undo this tab  ·  Right click: undo the last roll all",
                (button, bx, by) -> undo(button == 1));
        pop(ctx);
    }

    /**
     * The active loadout's name, if it still exists
     */
    private String selectedLoadout() {
        String name = wardrobe().activeName();
        return wardrobe().exists(name) ? name : null;
    }

    /**
     * ── wardrobe extras (shown only on the WARDROBE tab) ─────────────────
     * acts on the active loadout, same cluster shape as capeExtras:
     * Overwrite/Rename top, Delete/Cycle bottom, and an
     * inline rename field in place of the buttons while renaming.
     */
    private void wardrobeExtras(class_332 ctx, float y) {
        final float p = frame(seed(G_SET, 6));
        final float x = setX + PANEL_PAD + 1;
        final float w = SET_W - PANEL_PAD * 2 - 2;
        final float top = y + EXTRA_GAP;
        push(ctx, p, x + w / 2f, top + EXTRA_H, 0f);

        rect(ctx, x, y, w, 1f, content(LINE));
        float half = (w - EXTRA_GAP) / 2f;
        float row2 = top + EXTRA_H + EXTRA_GAP;

        // Inline rename: a text field in the first row and a key hint under it.
        if (wardrobeRenameFrom != null) {
            // The caret toggles every 500 ms.
            boolean caret = class_156.method_658() / 500 % 2 == 0;
            Box fb = box(x, top, w, EXTRA_H, 0f, x + w / 2f, top + EXTRA_H / 2f);
            rect(ctx, x, top, w, EXTRA_H, content(ROW_BG));
            border(ctx, x, top, w, EXTRA_H, withAlpha(ac(), 255));
            String shown = fit(wardrobeRenameBuf + (caret ? "_" : ""), (int) w - 10);
            text(ctx, shown, x + 6f, top + 9f, TXT_MAIN);
            // An empty action, so a click on the field is consumed and doesn't reach the preview
            // drag or anything below it.
            add(fb, "Enter: confirm  ·  Esc: cancel", (b, bx, by) -> {
            });
            String hint = "Enter: confirm   Esc: cancel";
            text(ctx, hint, x + w / 2f - tr().method_1727(hint) / 2f, row2 + 9f, TXT_FAINT);
            pop(ctx);
            return;
        }

        // Read once per frame and captured by the lambdas below, so a click acts on the loadout
        // that was shown.
        String sel = selectedLoadout();
        boolean has = sel != null && phase == P_IDLE;
        btn(ctx, x, top, half, EXTRA_H, "Overwrite", false, has,
                "Save what you are wearing into " + (sel == null ? "?" : sel),
                (b, bx, by) -> {
                    if (sel != null && wardrobe().overwrite(sel)) blip(1.15f);
                    else blip(0.6f);
                });
        btn(ctx, x + half + EXTRA_GAP, top, half, EXTRA_H, "Rename", false, has,
                "Type a new name for " + (sel == null ? "?" : sel),
                (b, bx, by) -> {
                    if (sel == null) {
                        blip(0.6f);
                        return;
                    }
                    wardrobeRenameFrom = sel;
                    wardrobeRenameBuf.setLength(0);
                    wardrobeRenameBuf.append(sel);
                });
        btn(ctx, x, row2, half, EXTRA_H, "Delete", false, has,
                "Remove " + (sel == null ? "?" : sel),
                (b, bx, by) -> {
                    if (sel != null && wardrobe().delete(sel)) blip(0.8f);
                    else blip(0.6f);
                });
        // Needs at least two loadouts, because cycling a single one changes nothing.
        btn(ctx, x + half + EXTRA_GAP, row2, half, EXTRA_H, "Cycle Next", false, wardrobe().list().size() > 1 && phase == P_IDLE,
                "Wear the next loadout in the list (or use the Loadout Cycle Key)",
                (b, bx, by) -> wardrobe().cycle());
        pop(ctx);
    }

    private double num(String id, double def) {
        Setting s = st(id);
        return s == null ? def : s.value;
    }

    // ┌─────────────────────────────────────────────────────────────────────┐
    // │  PREVIEW. the right-hand card that follows the active tab: the      │
    // │  player model for MODELS/CAPE/WARDROBE, a 3D halo for HALO and a    │
    // │  particle stage for TRAILS, with a hint bar at the bottom.          │
    // └─────────────────────────────────────────────────────────────────────┘

    private void previewColumn(class_332 ctx) {
        final float p = frame(seed(G_PREV, 0));
        push(ctx, p, prevX + PREV_W / 2f, (winY + winBot) / 2f, 0f);

        rect(ctx, prevX, winY, PREV_W, winBot - winY, bgMain());
        border(ctx, prevX, winY, PREV_W, winBot - winY, content(LINE));
        bar(ctx, prevX, winY, PREV_W, TOP_BAR, ac());

        // Section headline
        String title = fit(tab.label.toUpperCase() + " PREVIEW", PREV_W - WIN_PAD * 2 - 16);
        float lw = tr().method_1727(title) + 16f;
        rect(ctx, prevX + WIN_PAD, headY, lw, HEAD_H, content(BTN_BG));
        border(ctx, prevX + WIN_PAD, headY, lw, HEAD_H, content(LINE));
        text(ctx, title, prevX + WIN_PAD + 8f, headY + (HEAD_H - 8) / 2f, TXT_DIM);

        // The preview field
        boxX = prevX + WIN_PAD;
        boxY = contentY;
        boxW = PREV_W - WIN_PAD * 2;
        boxH = contentBot - contentY;
        rect(ctx, boxX, boxY, boxW, boxH, content(CARD_BG));
        border(ctx, boxX, boxY, boxW, boxH, content(LINE));
        switch (tab) {
            case HALO: {
                // The halo — drag to turn it.
                haloBoxX = boxX;
                haloBoxY = boxY;
                haloBoxW = boxW;
                haloBoxH = boxH;
                renderHaloPreview(ctx);
                break;
            }
            case TRAILS:
                renderTrailPreview(ctx);
                break;
            default: // MODELS, CAPE, WARDROBE
                renderPlayerPreview(ctx);
                break;
        }

        // Footer hint
        String foot = tab == Tab.TRAILS ? "Live preview" : "Mouse to pan";
        float fw = boxW;
        rect(ctx, prevX + WIN_PAD, footY, fw, FOOT_H, content(BTN_BG));
        border(ctx, prevX + WIN_PAD, footY, fw, FOOT_H, content(LINE));
        text(ctx, foot, prevX + WIN_PAD + fw / 2f - tr().method_1727(foot) / 2f,
                footY + (FOOT_H - 8) / 2f, TXT_FAINT);
        pop(ctx);
    }

    /**
     * ── player preview ───────────────────────────────────────────────────
     * class_490.method_2486 is the vanilla inventory-style render of the live
     * player; the drag pans where it looks. CAPE renders its own way so the
     * body can turn fully around.
     */
    private void renderPlayerPreview(class_332 ctx) {
        class_746 player = field_22787 == null ? null : field_22787.field_1724;
        if (player == null) {
            String msg = "Join a world";
            text(ctx, msg, boxX + boxW / 2f - tr().method_1727(msg) / 2f,
                    boxY + boxH / 2f - 4f, TXT_FAINT);
            return;
        }

        // Inset past the 1px outline so the entity clears the container walls.
        final int x1 = boxX + 1, y1 = boxY + 1, x2 = boxX + boxW - 1, y2 = boxY + boxH - 1;
        // Entity size: 0.4 of the container height.
        final int size = Math.max(1, (int) (boxH * PREVIEW_SCALE));
        final float centreX = (x1 + x2) / 2f, centreY = (y1 + y2) / 2f;

        if (tab == Tab.CAPE) {
            renderCapePreview(ctx, player);
            return;
        }

        final float yaw = clamp(previewYaw, -YAW_MAX, YAW_MAX);
        final float pitch = clamp(previewPitch, -PITCH_MAX, PITCH_MAX);
        // The yaw and pitch become a look-at point offset from the box centre by 40 × tan(angle /
        // 20). At yaw 10 it sits 21.9 px left. At the 30° clamp it sits 564 px left, which is why
        // the angle is clamped before this call.
        class_490.method_2486(ctx, x1, y1, x2, y2, size,
                PREVIEW_Y_NUDGE,
                centreX - 40f * (float) Math.tan(yaw / 20f),
                centreY - 40f * (float) Math.tan(pitch / 20f),
                player
        );
    }

    /**
     * CAPE tab: the player's render state is extracted with the body turned to
     * 180° plus the drag yaw, the live rotations are restored right after, and
     * the state is drawn into the preview box, tilted by the drag pitch.
     */
    private void renderCapePreview(class_332 ctx, class_746 player) {
        float oldBodyYaw = player.method_73188();
        float oldYaw = player.method_36454();
        float oldPitch = player.method_36455();
        float oldHeadYaw = player.method_5791();
        // 180° (back to the camera) plus the drag — render only, the live
        // player is restored right after the state is built.
        float want = 180f + previewYaw;
        // The body, head and view yaw are all turned, and pitch is zeroed, before the render state
        // is built. The four saved values are put back right after. The state has to be extracted
        // between the two steps, or the preview would show the live facing.
        player.method_5636(want);
        player.method_36456(want);
        player.method_36457(0f);
        player.method_5847(want);
        class_897<? super class_746, ?> renderer = field_22787.method_1561().method_3953(player);
        class_10017 state = renderer.method_62425(player, 1f);
        player.method_5636(oldBodyYaw);
        player.method_36456(oldYaw);
        player.method_36457(oldPitch);
        player.method_5847(oldHeadYaw);

        // Seat the model at half its height, nudged up a little, upright and centred.
        float scale = boxH * PREVIEW_SCALE;
        float yOffset = player.method_17682() / 2f + PREVIEW_Y_NUDGE;
        Vector3f translation = new Vector3f(0f, yOffset, 0f);
        Quaternionf rotation = new Quaternionf().rotateZ((float) Math.PI);
        // The pitch is converted from degrees by π/180: 24° gives 0.419 rad.
        rotation.mul(new Quaternionf().rotateX(previewPitch * 0.017453292f));
        Quaternionf cameraOverride = null;
        ctx.method_70856(state, scale, translation, rotation, cameraOverride,
                boxX + 1, boxY + 1, boxX + boxW - 1, boxY + boxH - 1
        );
    }

    /**
     * The trail colour: the hue from trailColor when it is a slider, the accent
     * otherwise.
     */
    private int trailColor() {
        Setting s = st("trailColor");
        if (s != null && s.max - s.min >= 1.5) {
            // Same hue rule as the slider fill, so the preview matches the slider colour.
            float hue = (float) (s.value / Math.max(1.0, s.max));
            return Color.getHSBColor(hue, 0.78f, 1f).getRGB();
        }
        return ac();
    }

    // A moving emitter leaving particles behind, drawn in screen space
    private void renderTrailPreview(class_332 ctx) {
        trailBoxX = boxX;
        trailBoxY = boxY;
        trailBoxW = boxW;
        trailBoxH = boxH;

        final int type = clamp(mode("trailType"), 0, TRAIL_TYPES.length - 1);
        final int dense = (int) clamp(num("trailDense", 3), 1, 8);
        final float sizeMul = (float) clamp(num("trailSize", 1.0), 0.4, 3.0);
        final int life = (int) clamp(num("trailLength", 22), 6, 90);
        final int col = trailColor();

        // The emitter runs a lissajous so it moves across the card.
        float t = (class_156.method_658() % 200000L) / 1000f;
        float ex = trailBoxX + trailBoxW / 2f + (float) Math.sin(t * 1.25f) * trailBoxW * 0.27f;
        float ey = trailBoxY + trailBoxH / 2f + (float) Math.cos(t * 0.85f) * trailBoxH * 0.24f;

        // Cap the particle count.
        if (trailPts.size() < 420) {
            for (int i = 0; i < dense; i++) {
                Pt pt = new Pt();
                pt.x = ex + (rng.nextFloat() - 0.5f) * 2.5f;
                pt.y = ey + (rng.nextFloat() - 0.5f) * 2.5f;
                float spread = type == 2 ? 10f : type == 1 ? 5f : 3f;
                pt.vx = (rng.nextFloat() - 0.5f) * spread;
                pt.vy = (rng.nextFloat() - 0.5f) * spread - (type == 1 ? 6f : 1.5f);
                pt.phase = rng.nextFloat() * 6.28f;
                // age grows once per render frame, so life is counted in frames, not seconds. 22
                // frames is about 0.37 s at 60 fps and shorter at higher frame rates. Each
                // particle gets up to 7 extra frames at random.
                pt.max = life + rng.nextInt(8);
                trailPts.add(pt);
            }
        }

        // Walked from the end so remove(i) never skips the next particle.
        for (int i = trailPts.size() - 1; i >= 0; i--) {
            Pt pt = trailPts.get(i);
            pt.age++;
            if (pt.age >= pt.max) {
                trailPts.remove(i);
                continue;
            }
            pt.x += pt.vx * dtSec;
            pt.y += pt.vy * dtSec;
            // Angelic rises, the others sink.
            pt.vy += (type == 1 ? -3.5f : 2.2f) * dtSec;
            pt.vx *= 0.985f;
            pt.phase += dtSec * 4f;

            float f = 1f - (float) pt.age / pt.max;
            float s = (type == 0 ? 1f : type == 1 ? 1.5f : 1.2f) * sizeMul * (0.5f + f * 0.6f);
            // Flow wanders sideways as it goes — a ribbon, not a column of beads.
            float wavy = type == 2 ? (float) Math.sin(pt.phase) * 1.4f : 0f;

            int alpha = (int) clamp(255f * f, 0f, 255f);
            // Keep the particles inside the card.
            float px = clamp(pt.x + wavy, trailBoxX + 1f, trailBoxX + trailBoxW - 2f);
            float py = clamp(pt.y, trailBoxY + 1f, trailBoxY + trailBoxH - 2f);
            rect(ctx, px, py, s, s, withAlpha(col, alpha));
        }

        // The emitter itself.
        rect(ctx, ex - 1.5f, ey - 1.5f, 3f, 3f, withAlpha(TXT_MAIN, 200));

    }

    // ── the 3D halo ──────────────────────────────────────────────────────

    /**
     * The module's halo colour, or the accent when the module isn't Cosmetics
     */
    private int haloColor(int alpha) {
        Module m = cos();
        if (m instanceof Cosmetics c) return c.getHaloColor(alpha);
        return withAlpha(ac(), alpha);
    }

    /**
     * Lighten a colour toward white by k, keeping its alpha
     */
    private int glowColor(int base, float k) {
        Color c = new Color(base, true);
        int r = (int) clamp(c.getRed() + 90 * k, 0, 255);
        int g = (int) clamp(c.getGreen() + 90 * k, 0, 255);
        // Each channel gains 90 × k, clamped. k = 0.5 adds 45.
        int b = (int) clamp(c.getBlue() + 90 * k, 0, 255);
        return new Color(r, g, b, c.getAlpha()).getRGB();
    }

    /**
     * A projected point of the halo — its depth drives size + brightness,
     * which is what makes a flat ring read as a three-dimensional object.
     */
    private record HaloDraw(float x, float y, float z, float size, int color) {
    }

    /**
     * Rotate a point around the vertical (yaw) axis, then the horizontal
     * (pitch) axis. No perspective divide here — depth is fed straight into a
     * size falloff, so a ring in front visibly grows and one behind shrinks,
     * which is all the perspective the eye needs.
     */
    private float[] project(float x, float y, float z) {
        // Yaw
        float cy = (float) Math.cos(haloYaw), sy = (float) Math.sin(haloYaw);
        // Yaw turns about the vertical axis first, then pitch tilts the result. Swapping the order
        // would make a drag rotate about different axes. Screen y grows downward.
        float x2 = x * cy - z * sy;
        float z2 = x * sy + z * cy;
        // Pitch
        float cp = (float) Math.cos(haloPitch), sp = (float) Math.sin(haloPitch);
        float y2 = y * cp - z2 * sp;
        float z3 = y * sp + z2 * cp;
        return new float[]{x2, y2, z3};
    }

    /**
     * A horizontal ring of points, sampled evenly around the circle.
     */
    private void ring(List<HaloDraw> out, float radius, float height, int count, float spin,
                      float size, int color) {
        for (int i = 0; i < count; i++) {
            float a = (float) (Math.PI * 2 * i / count) + spin;
            float[] p = project((float) Math.cos(a) * radius, height, (float) Math.sin(a) * radius);
            out.add(new HaloDraw(p[0], p[1], p[2], size, color));
        }
    }

    /**
     * A straight run of points between two endpoints.
     */
    private void line(List<HaloDraw> out, float x1, float y1, float z1,
                      float x2, float y2, float z2, int steps, float size, int color) {
        // steps + 1 points, including both ends. steps must be at least 1 or f divides by zero.
        for (int i = 0; i <= steps; i++) {
            float f = i / (float) steps;
            float[] p = project(x1 + (x2 - x1) * f, y1 + (y2 - y1) * f,
                    z1 + (z2 - z1) * f);
            out.add(new HaloDraw(p[0], p[1], p[2], size, color));
        }
    }

    /**
     * The halo for the style picked on the HALO tab, at the haloRadius3D radius,
     * scaled to fit the preview box, with the style name in the corner.
     * Style order matches {@link #HALO_STYLES}.
     */
    private void renderHaloPreview(class_332 ctx) {
        int style = clamp(mode("haloStyle"), 0, HALO_STYLES.length - 1);
        float radius = (float) clamp(num("haloRadius3D", 0.45), 0.15, 1.2);
        int base = haloColor(255);
        float t = (class_156.method_658() % 200000L) / 1000f;
        List<HaloDraw> pts = new ArrayList<>();
        switch (style) {
            case 1:
                haloCrown(pts, radius, t, base);
                break;
            case 2:
                haloSpokes(pts, radius, t, base);
                break;
            case 3:
                haloDouble(pts, radius, t, base);
                break;
            case 4:
                haloOrbit(pts, radius, t, base);
                break;
            case 5:
                haloFlat(pts, radius, t, base);
                break;
            default:
                haloClassic(pts, radius, t, base);
                break;
        }
        // Fits the halo to about 62% of the shorter box side, in px per halo unit. A 195 × 238 box
        // with radius 0.45 gives 120.9 / 0.99 ≈ 122. The 0.3 floor stops tiny radii from blowing
        // the scale up.
        float scale = Math.min(boxW, boxH) * 0.62f / Math.max(0.3f, radius * 2.2f);
        drawHalo(ctx, pts, boxX + boxW / 2f, boxY + boxH / 2f, scale);
        String name = HALO_STYLES[style];
        text(ctx, name, boxX + 6f, boxY + 5f, TXT_FAINT);
    }

    /**
     * 0 — a ring, a smaller counter-spinning inner ring and seven bobbing sparkles.
     */
    private void haloClassic(List<HaloDraw> out, float r, float t, int base) {
        ring(out, r, 0.00f, 44, t * 0.9f, 2.0f, base);
        ring(out, r * 0.72f, 0.02f, 26, -t * 0.6f, 1.5f, glowColor(base, 0.35f));
        for (int i = 0; i < 7; i++) {
            float a = (float) (Math.PI * 2 * i / 7) + t * 1.4f;
            float bob = (float) Math.sin(t * 2.2f + i) * 0.05f;
            float[] p = project((float) Math.cos(a) * r * 1.12f, bob, (float) Math.sin(a) * r * 1.12f);
            out.add(new HaloDraw(p[0], p[1], p[2], 2.6f, glowColor(base, 0.75f)));
        }
    }

    /**
     * 1 — a crown: eight spikes rising inward from the ring, their tips linked.
     */
    private void haloCrown(List<HaloDraw> out, float r, float t, int base) {
        ring(out, r, 0.0f, 40, t * 0.7f, 2.0f, base);
        int spikes = 8;
        // Negative y is up on screen. The tips sit at 0.82 r, so the spikes lean inward.
        float tipY = -r * 0.55f;
        float[][] tips = new float[spikes][3];
        for (int i = 0; i < spikes; i++) {
            float a = (float) (Math.PI * 2 * i / spikes) + t * 0.7f;
            float bx = (float) Math.cos(a) * r;
            float bz = (float) Math.sin(a) * r;
            // From the ring up to the tip
            float tx = (float) Math.cos(a) * r * 0.82f;
            float tz = (float) Math.sin(a) * r * 0.82f;
            line(out, bx, 0f, bz, tx, tipY, tz, 6, 1.6f, base);
            tips[i][0] = tx;
            tips[i][1] = tipY;
            tips[i][2] = tz;
        }
        // The circlet connecting the tips
        for (int i = 0; i < spikes; i++) {
            int j = (i + 1) % spikes;
            line(out, tips[i][0], tips[i][1], tips[i][2], tips[j][0], tips[j][1], tips[j][2],
                    5, 1.3f, glowColor(base, 0.5f));
        }
    }

    /**
     * 2 — twelve thin radial spokes that PULSE out from the hub.
     */
    private void haloSpokes(List<HaloDraw> out, float r, float t, int base) {
        ring(out, r, 0.0f, 36, t * 0.5f, 1.6f, base);
        for (int i = 0; i < 12; i++) {
            float a = (float) (Math.PI * 2 * i / 12) + t * 0.5f;
            // Reaching out and pulling back
            float pulse = 0.55f + 0.45f * (float) Math.sin(t * 3f + i * 0.9f);
            float ix = (float) Math.cos(a) * r * 0.25f;
            float iz = (float) Math.sin(a) * r * 0.25f;
            float ox = (float) Math.cos(a) * r * pulse;
            float oz = (float) Math.sin(a) * r * pulse;
            line(out, ix, 0f, iz, ox, 0f, oz, 7, 1.5f, glowColor(base, pulse * 0.8f));
        }
    }

    /**
     * 3 — two rings on CROSSED planes: one flat, one upright.
     */
    private void haloDouble(List<HaloDraw> out, float r, float t, int base) {
        ring(out, r, 0.0f, 40, t * 0.8f, 1.9f, base);
        // Second ring in the XY plane instead of XZ, so the two cross
        for (int i = 0; i < 40; i++) {
            float a = (float) (Math.PI * 2 * i / 40) - t * 0.6f;
            float x = (float) Math.cos(a) * r * 0.88f;
            float y = (float) Math.sin(a) * r * 0.88f;
            float[] p = project(x, y, 0f);
            out.add(new HaloDraw(p[0], p[1], p[2], 1.8f, glowColor(base, 0.4f)));
        }
    }

    /**
     * 4 — gems on their own orbital paths: bigger dots, fewer of them, each
     * on a different inclination instead of sharing one ring.
     */
    private void haloOrbit(List<HaloDraw> out, float r, float t, int base) {
        // A faint core so they have something to orbit
        ring(out, r * 0.5f, 0f, 22, t * 0.4f, 1.2f, withAlpha(base, 150));
        for (int i = 0; i < 7; i++) {
            // Each gem on its own inclination
            float tilt = (float) (Math.PI * i / 7);
            float a = t * (1.1f + i * 0.13f) + i;
            float x = (float) Math.cos(a) * r;
            float z = (float) Math.sin(a) * r;
            float y = (float) Math.sin(a) * r * (float) Math.sin(tilt) * 0.6f;
            float[] p = project(x, y, z);
            out.add(new HaloDraw(p[0], p[1], p[2], 3.0f, glowColor(base, 0.6f)));
            // A smaller dot just inside each gem
            float[] q = project(x * 0.92f, y * 0.92f, z * 0.92f);
            out.add(new HaloDraw(q[0], q[1], q[2], 1.6f, withAlpha(base, 170)));
        }
    }


    /**
     * 5 — five flat stacked rings, each at a slightly different height, radius,
     * brightness and spin speed.
     */
    private void haloFlat(List<HaloDraw> out, float r, float t, int base) {
        for (int b = 0; b < 5; b++) {
            // b - 2 runs from -2 to 2. The middle band is the full radius at alpha 255. The outer
            // bands are 0.74 r at alpha 165, 0.07 above and below.
            float y = (b - 2) * 0.035f;
            float rr = r * (1f - Math.abs(b - 2) * 0.13f);
            int alpha = 255 - Math.abs(b - 2) * 45;
            ring(out, rr, y, 34, t * (0.4f + b * 0.06f), 1.7f, withAlpha(base, alpha));
        }
    }

    /**
     * Draw the halo by depth — back points first, so the front ones overdraw them.
     */
    private void drawHalo(class_332 ctx, List<HaloDraw> pts, float cx, float cy, float scale) {
        // Sorted by z descending, so positive z is the far side and is painted first. Nearer
        // points overdraw it.
        pts.sort((a, b) -> Float.compare(b.z(), a.z()));
        boolean glow = bool("haloGlow");
        for (HaloDraw d : pts) {
            // Perspective: a point nearer the viewer is BIGGER and BRIGHTER.
            // Clamped so the far side never vanishes outright.
            float depth = 1f / (1f + d.z() * 0.55f);
            float px = cx + d.x() * scale * depth;
            float py = cy + d.y() * scale * depth;
            float s = Math.max(0.9f, d.size() * depth);
            int alpha = (int) clamp(70f + 185f * depth, 35f, 255f);
            int col = d.color();
            if (glow) {
                // The glow is twice the point's size at one fifth of its alpha, drawn first so the
                // point sits on it.
                rect(ctx, px - s, py - s, s * 2f, s * 2f, withAlpha(col, alpha / 5));
            }
            rect(ctx, px - s / 2f, py - s / 2f, s, s, withAlpha(col, alpha));
        }
    }

    // ┌─────────────────────────────────────────────────────────────────────┐
    // │  GAMBLE ROLL. A CS:GO-style reel: the winner is decided the moment  │
    // │  the roll starts, and the strip is built so it lands on it.         │
    // └─────────────────────────────────────────────────────────────────────┘

    // The roll pool per tab: the values and their labels.
    private Pool pool(Tab which) {
        List<Object> values = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        switch (which) {
            case MODELS:
                // Every wing model, plus every tail except 0 (None)
                for (int i = 0; i < Cosmetics.WING_MODEL_MODES.length; i++) {
                    values.add(new WingIdx(i));
                    labels.add(Cosmetics.WING_MODEL_MODES[i]);
                }
                for (int i = 1; i < Cosmetics.TAIL_MODEL_MODES.length; i++) {
                    values.add(new TailIdx(i));
                    labels.add(Cosmetics.TAIL_MODEL_MODES[i]);
                }
                break;
            case HALO:
                for (int i = 0; i < HALO_STYLES.length; i++) {
                    values.add(i);
                    labels.add(HALO_STYLES[i]);
                }
                break;
            case TRAILS:
                for (int i = 0; i < TRAIL_TYPES.length; i++) {
                    values.add(i);
                    labels.add(TRAIL_TYPES[i]);
                }
                break;
            case WARDROBE:
                break; // loadouts aren't gambleable
            default: // CAPE — real files only, "None" is skipped
                for (CapeManager.CapeEntry e : capeList()) {
                    // A file literally named "none" is left out, because "None" means no cape
                    // elsewhere on this screen.
                    if (e.fileName() == null || e.fileName().equalsIgnoreCase("none")) continue;
                    values.add(e.fileName());
                    labels.add(pretty(e.fileName()));
                }
                break;
        }
        return new Pool(values, labels);
    }

    /**
     * Fill the reel with random pool indices and put the winner at WIN_AT.
     */
    private void strip(Reel r) {
        int n = r.values.size();
        // Cells are drawn with replacement, so the winner's label can also appear on other cells.
        // n is at least 2 here, because startRoll skips smaller pools.
        for (int i = 0; i < REEL_LEN; i++) r.cells[i] = rng.nextInt(n);
        r.cells[WIN_AT] = r.winner;
    }

    /**
     * Rarity is derived from the item's NAME (stable, theme-independent),
     * weighted so common dominates
     */
    private static int rarityOf(String label) {
        if (label == null) return RARITY[0];
        // The same label always gets the same tier. The bands of hash % 100 give tiers of 44, 27,
        // 17, 9 and 3 percent.
        int h = Math.abs(label.hashCode());
        int weight = h % 100;
        int tier = weight < 44 ? 0 : weight < 71 ? 1 : weight < 88 ? 2 : weight < 97 ? 3 : 4;
        return RARITY[tier];
    }

    private void startRoll(boolean all) {
        if (phase != P_IDLE) return;
        reels.clear();
        rollAll = all;
        List<Tab> targets = new ArrayList<>();
        if (all) {
            // Everything EXCEPT the wardrobe
            for (Tab tb : Tab.values()) if (tb != Tab.WARDROBE) targets.add(tb);
        } else if (tab != Tab.WARDROBE) {
            targets.add(tab);
        }

        EnumMap<Tab, Object[]> before = new EnumMap<>(Tab.class);
        for (Tab tb : targets) {
            Pool p = pool(tb);
            // A reel needs at least two values to animate and to give strip() something to draw.
            // Skipped tabs get no undo snapshot.
            if (p.values().size() < 2) continue; // nothing to actually roll between
            Reel r = new Reel();
            r.tab = tb;
            r.values.addAll(p.values());
            r.labels.addAll(p.labels());
            // The winner is chosen here, before anything moves. The animation only scrolls toward
            // it, and the prize written on landing is this index.
            r.winner = rng.nextInt(p.values().size());
            strip(r);
            // Staggered landings when rolling everything
            r.duration = ROLL_TIME + (all ? reels.size() * MULTI_STAGGER : 0f);
            r.jitter = (rng.nextFloat() - 0.5f) * 2f * LAND_JITTER;
            reels.add(r);
            before.put(tb, current(tb));
        }
        if (reels.isEmpty()) {
            blip(0.6f); // nothing rollable (e.g. no real capes in the folder)
            return;
        }
        // Per-tab snapshots are overwritten only for tabs that actually got a reel. The roll-all
        // snapshot is replaced only on a roll-all, so a single roll afterwards leaves the older
        // undoAll in place.
        for (Tab tb : before.keySet()) undoOne.put(tb, before.get(tb));
        if (all) undoAll = before;

        phase = P_SPIN;
        rollT = 0f;
        blip(1.35f);
    }

    private void tickRoll() {
        if (phase == P_IDLE) return;
        rollT += dtSec;

        if (phase == P_SPIN) {
            boolean done = true;
            for (Reel r : reels) {
                float f = clamp(rollT / r.duration, 0f, 1f);
                // Quartic ease-out: fast at first, slowing right up to the landing
                float e = 1f - (float) Math.pow(1f - f, 4.0);
                // Land on the winner (+ its intentional resting jitter)
                final float target = WIN_AT * STRIDE + r.jitter * (STRIDE * 0.25f);
                r.offset = e * target;

                // The index of the cell whose left edge has passed the centre start. A ratchet
                // tick plays once per boundary crossed. Its pitch rises from 0.85 to 1.54, and it
                // is silent in the last 1% so the landing isn't doubled.
                int cell = (int) (r.offset / STRIDE);
                if (cell != r.lastCell) {
                    r.lastCell = cell;
                    if (ROLL_SOUND && f < 0.99f) blip(0.85f + f * 0.7f); // the ratchet
                }
                if (f < 1f) done = false;
            }
            // Only when every reel reaches f = 1. The prize is applied once, on this transition,
            // so cancelling during the spin changes no setting.
            if (done) {
                phase = P_HOLD;
                rollT = 0f;
                takePrize();
                blip(1.60f);
            }
        } else if (phase == P_HOLD) {
            // The result stays up 1.5 s, then the overlay closes by itself unless it is clicked
            // first.
            if (rollT >= HOLD_TIME) cancelRoll();
        }
    }

    private void rollOverlay(class_332 ctx) {
        // Only the full-screen box below is clickable while rolling. Nothing drawn earlier this
        // frame can take the click.
        hits.clear();
        hoverTip = null;

        // Centered panel, one reel per rolling tab
        final int bandH = rollAll ? BAND_H_MULTI : BAND_H;
        final int panelW = 430;
        // 34 px title plus one band and gap per reel plus a 22 px hint. A single roll is 34 + 54 +
        // 22 = 110. Four reels in roll-all mode are 34 + 4 × 36 + 22 = 200.
        final int panelH = 34 + reels.size() * (bandH + BAND_GAP) + 22;
        final int px = (field_22789 - panelW) / 2;
        final int py = (field_22790 - panelH) / 2;

        // Soft drop shadow behind the panel, drawn as concentric layers.
        for (int i = 5; i >= 1; i--) {
            rect(ctx, px - i, py - i + 2, panelW + i * 2, panelH + i * 2, withAlpha(0xFF000000, 22 - i * 3));
        }

        rect(ctx, px, py, panelW, panelH, content(CARD_BG));
        border(ctx, px, py, panelW, panelH, content(LINE));
        // The top bar turns green once the prize is applied
        bar(ctx, px, py, panelW, TOP_BAR, phase == P_HOLD ? withAlpha(OK_GREEN, 255) : ac());

        String title = phase == P_HOLD ? "UNBOXED" : rollAll ? "ROLLING EVERYTHING" : "ROLLING " + tab.label;
        text(ctx, title, px + panelW / 2f - tr().method_1727(title) / 2f, py + 12f, TXT_MAIN);

        float y = py + 30f;
        for (Reel r : reels) {
            band(ctx, r, px + 8f, y, panelW - 16f, bandH);
            y += bandH + BAND_GAP;
        }

        String hint = phase == P_HOLD
                ? "Applied"
                : "Click to skip · Esc to back out";
        text(ctx, hint, px + panelW / 2f - tr().method_1727(hint) / 2f, py + panelH - 14f, TXT_FAINT);

        // A click skips the spin (every reel lands shortly), or closes the result
        Box b = box(0, 0, field_22789, field_22790, 0f, field_22789 / 2f, field_22790 / 2f);
        add(b, null, (button, bx, by) -> {
            // Progress is rollT / duration. Capping duration at rollT + 0.35 makes each reel jump
            // forward and land within 0.35 s instead of sliding there from its current speed. A
            // reel already due sooner keeps its own duration.
            if (phase == P_SPIN)
                for (Reel r : reels) r.duration = Math.min(r.duration, rollT + 0.35f);
            else cancelRoll();
        });
    }

    /**
     * One reel: the scrolling strip, the edge fade, and the marker.
     */
    private void band(class_332 ctx, Reel r, float x, float y, float w, float h) {
        rect(ctx, x, y, w, h, content(ROW_BG));
        border(ctx, x, y, w, h, content(LINE));
        if (rollAll) text(ctx, r.tab.label, x + 4f, y - 9f, TXT_FAINT);

        // Cells, drawn through a clip so they slide in/out cleanly
        beginClip(ctx, x + 1f, y + 1f, w - 2f, h - 2f);
        final float centre = x + w / 2f;
        // Cell i is drawn at first + i × STRIDE. When offset = 3780, cell 42 starts at centre - 43
        // and spans the marker symmetrically. In a 414 px band, cells 40 to 44 are in view at
        // rest.
        final float first = centre - CELL_W / 2f - r.offset;
        for (int i = 0; i < REEL_LEN; i++) {
            final float cx = first + i * STRIDE;
            if (cx + CELL_W < x || cx > x + w) continue; // off-band, skip it cheaply

            final String label = r.labels.get(r.cells[i]);
            // The winning cell reads "? ? ?" until the reels have landed.
            final boolean hidden = phase == P_SPIN && i == WIN_AT;
            final int col = rarityOf(label);
            rect(ctx, cx, y + 3f, CELL_W, h - 6f, withAlpha(col, 46));
            bar(ctx, cx, y + h - 6f, CELL_W, 2f, col); // rarity underline
            final String shown = hidden ? "? ? ?" : fit(label, CELL_W - 8);
            text(ctx, shown, cx + CELL_W / 2f - tr().method_1727(shown) / 2f,
                    y + h / 2f - 7f, hidden ? TXT_FAINT : TXT_MAIN);
        }
        endClip(ctx);

        // Edge fade on both ends, made of 1px columns of falling alpha.
        for (int i = 0; i < 20; i++) {
            int a = (int) (170 * (1f - i / 20f));
            rect(ctx, x + 1f + i, y + 1f, 1f, h - 2f, withAlpha(0xFF000000, a));
            rect(ctx, x + w - 2f - i, y + 1f, 1f, h - 2f, withAlpha(0xFF000000, a));
        }

        // The marker. With several reels it doesn't overhang the band, so the
        // rows don't merge into one rule.
        final float over = rollAll ? 0f : 4f;
        final float top = y - over, bot = y + h + over;
        // Accent while it's deciding, then the WINNER'S RARITY on landing
        final int marker = phase == P_HOLD ? rarityOf(r.labels.get(r.winner)) : ac();
        rect(ctx, centre - 0.5f, top, 1f, bot - top, withAlpha(marker, 235));
        rect(ctx, centre - 3f, top, 6f, 2f, marker);
        rect(ctx, centre - 3f, bot - 2f, 6f, 2f, marker);
    }

    private void takePrize() {
        // Write what each reel landed on
        for (Reel r : reels) apply(r.tab, new Object[]{r.values.get(r.winner)});
    }

    private void cancelRoll() {
        phase = P_IDLE;
        rollT = 0f;
        reels.clear();
    }

    // ── undo / write-back ────────────────────────────────────────────────

    private Object[] current(Tab which) {
        return switch (which) {
            // Saves both wing and tail as plain Integers. apply() reads Integer as the undo path,
            // and slot 1 as the tail.
            case MODELS -> new Object[]{wingIndex(), tailIndex()};
            case CAPE -> new Object[]{selectedCape()};
            case HALO -> new Object[]{mode("haloStyle")};
            case TRAILS -> new Object[]{mode("trailType")};
            case WARDROBE -> new Object[]{wardrobe().activeName()}; // undo = snap back to this loadout
        };
    }

    private void apply(Tab which, Object[] values) {
        if (values == null) return;
        switch (which) {
            case MODELS:
                // values[0] is a WingIdx or TailIdx (prize) or an Integer (undo snapshot);
                // values[1], present only in an undo snapshot, is the tail index
                if (values.length > 0) {
                    Object v = values[0];
                    if (v instanceof WingIdx w) setWingIndex(w.index());
                    else if (v instanceof TailIdx tl) setTailIndex(tl.index());
                    else if (v instanceof Integer wi) setWingIndex(wi);  // undo path
                    if (values.length > 1 && values[1] instanceof Integer t) setTailIndex(t);
                }
                break;
            case HALO:
                if (values.length > 0 && values[0] instanceof Integer i)
                    setMode("haloStyle", i);
                break;
            case TRAILS:
                if (values.length > 0 && values[0] instanceof Integer i)
                    setMode("trailType", i);
                break;
            case WARDROBE:
                // Restore = snap back to that loadout and re-wear it
                if (values.length > 0 && values[0] instanceof String s && !s.isEmpty())
                    wardrobe().apply(s);
                break;
            default: { // CAPE
                if (values.length > 0 && values[0] instanceof String f && !f.isEmpty()) {
                    if (!f.equalsIgnoreCase("none")) lastCapeFile = f;
                    selectCape(f);
                }
                break;
            }
        }
    }

    /**
     * Undo this tab's last roll, or the last roll all
     */
    private void undo(boolean all) {
        if (all) {
            if (undoAll == null) {
                blip(0.6f);
                return;
            }
            // Restores every tab from the roll-all snapshot and clears the per-tab snapshots too,
            // so a later single undo can't reapply an older state.
            for (Tab tb : undoAll.keySet()) apply(tb, undoAll.get(tb));
            undoAll = null;
            undoOne.clear();
            blip(0.75f);
            return;
        }
        // Removed when used, so each snapshot can be undone once.
        Object[] prev = undoOne.remove(tab);
        if (prev == null) {
            blip(0.6f);
            return;
        }
        apply(tab, prev);
        blip(0.8f);
    }

    // ┌─────────────────────────────────────────────────────────────────────┐
    // │  Drawing primitives                                                   │
    // └─────────────────────────────────────────────────────────────────────┘

    /**
     * ── sound ────────────────────────────────────────────────────────────
     * The UI click at a fixed volume and the given pitch (clamped), played
     * only while a player exists.
     */
    private void blip(float pitch) {
        if (field_22787 == null || field_22787.field_1724 == null) return;
        field_22787.field_1724.method_5783(class_3417.field_15015.comp_349(), 0.35f, clamp(pitch, 0.5f, 2.0f));
    }

    // ┌─────────────────────────────────────────────────────────────────────┐
    // │  Scrollbar + small line glyphs                                       │
    // │  (glyphs, not text, so they scale and never depend on the font)     │
    // └─────────────────────────────────────────────────────────────────────┘

    private void scrollbar(class_332 ctx, float x, float y, float h, float scroll, float max, float view) {
        if (max <= 0.5f) return;
        // The knob's share of the track is view / (view + max), with a 14 px floor. A 219 px view
        // with 66 px of scroll gives 77%.
        float ratio = clamp(view / Math.max(1f, view + max), 0.08f, 1f);
        float knob = Math.max(14f, h * ratio);
        float f = clamp(scroll / max, 0f, 1f);
        rect(ctx, x, y, 2f, h, content(withAlpha(0xFFFFFF, 18)));
        bar(ctx, x, y + (h - knob) * f, 2f, knob, content(withAlpha(ac(), 130)));
    }

    /**
     * A thick segment from (x1,y1) to (x2,y2) drawn as ONE oriented quad rotated
     * about its start point, so both endpoints keep their fractional positions.
     */
    private void stroke(class_332 ctx, float x1, float y1, float x2, float y2, float th, int color) {
        float dx = x2 - x1, dy = y2 - y1;
        float len = (float) Math.sqrt(dx * dx + dy * dy);
        if (len < 0.01f) return;
        ctx.method_51448().pushMatrix();
        // Rotated about the start point, with the quad centred on the line by the -th/2 offset.
        ctx.method_51448().translate(x1, y1);
        ctx.method_51448().rotate((float) Math.atan2(dy, dx));
        rect(ctx, 0, -th / 2f, len, th, color);
        ctx.method_51448().popMatrix();
    }

    private void glyphTick(class_332 ctx, float cx, float cy, float s, int color) {
        // Stroke thickness scales with the mark so it stays a proper line at every GUI
        // scale; nudge the whole glyph down-left so its optical centre sits on the box's.
        float th = Math.max(1.4f, s * 0.19f);
        stroke(ctx, cx - s * 0.42f, cy + s * 0.02f, cx - s * 0.12f, cy + s * 0.32f, th, color);
        stroke(ctx, cx - s * 0.16f, cy + s * 0.34f, cx + s * 0.44f, cy - s * 0.32f, th, color);
    }

    private void glyphCross(class_332 ctx, float cx, float cy, float s, int color) {
        float th = Math.max(1.4f, s * 0.17f);
        stroke(ctx, cx - s * 0.36f, cy - s * 0.36f, cx + s * 0.36f, cy + s * 0.36f, th, color);
        stroke(ctx, cx + s * 0.36f, cy - s * 0.36f, cx - s * 0.36f, cy + s * 0.36f, th, color);
    }

    // ┌─────────────────────────────────────────────────────────────────────┐
    // │  Clipping (the tilt pass can throw children past the card edge)     │
    // └─────────────────────────────────────────────────────────────────────┘

    private void beginClip(class_332 ctx, float x, float y, float w, float h) {
        // Floor and ceil widen the scissor to whole pixels so a fractional edge is never cut
        // inward. The float band is kept for Box hit-tests.
        ctx.method_44379((int) Math.floor(x), (int) Math.floor(y), (int) Math.ceil(x + w), (int) Math.ceil(y + h));
        clipTop = y;
        clipBot = y + h;
    }

    /**
     * Resets the band to unbounded, not to any outer clip, so clips are not nested.
     */
    private void endClip(class_332 ctx) {
        ctx.method_44380();
        clipTop = -1e9f;
        clipBot = 1e9f;
    }

    // ┌─────────────────────────────────────────────────────────────────────┐
    // │  Input plumbing                                                      │
    // └─────────────────────────────────────────────────────────────────────┘

    private Box box(float x, float y, float w, float h, float deg, float px, float py) {
        return new Box(x, y, w, h, deg, px, py, clipTop, clipBot);
    }

    private boolean hov(Box b) {
        return b.contains(mx, my);
    }

    private void add(Box b, String tip, Act act) {
        hits.add(new Hit(b, tip, act));
        if (tip != null && b.contains(mx, my)) hoverTip = tip;
    }

    // ── device-pixel snap (1px floor) ────────────────────────────────────

    private void rect(class_332 ctx, float x, float y, float w, float h, int color) {
        fillDev(ctx, x, y, w, h, color);
    }

    private void bar(class_332 ctx, float x, float y, float w, float h, int color) {
        if (w <= 0 || h <= 0) return;
        // A bar with half-pixel rounded ends along its long side.
        if (w >= h) {
            // A half-pixel step at each end of the long side softens the corners.
            fillDev(ctx, x + 0.5f, y, w - 1f, h, color);
            fillDev(ctx, x, y + 0.5f, 0.5f, Math.max(0f, h - 1f), color);
            fillDev(ctx, x + w - 0.5f, y + 0.5f, 0.5f, Math.max(0f, h - 1f), color);
        } else {
            fillDev(ctx, x, y + 0.5f, w, h - 1f, color);
            fillDev(ctx, x + 0.5f, y, Math.max(0f, w - 1f), 0.5f, color);
            fillDev(ctx, x + 0.5f, y + h - 0.5f, Math.max(0f, w - 1f), 0.5f, color);
        }
    }

    private void fillDev(class_332 ctx, float x, float y, float w, float h, int color) {
        if (w <= 0 || h <= 0) return;
        float s = ss <= 0 ? 1f : ss;
        // Snaps every edge to the device pixel grid for the current gui scale. At ss = 2, x = 10.3
        // becomes round(20.6) / 2 = 10.5. A quad that rounds to zero width or height is widened to
        // one device pixel.
        float x0 = Math.round(x * s) / s;
        float y0 = Math.round(y * s) / s;
        float x1 = Math.round((x + w) * s) / s;
        float y1 = Math.round((y + h) * s) / s;
        if (x1 <= x0) x1 = x0 + 1f / s;
        if (y1 <= y0) y1 = y0 + 1f / s;

        // Offset the MATRIX by the snapped origin and scale by the snapped extent,
        // then paint a unit quad, so neighbouring quads share their snapped edges.
        ctx.method_51448().pushMatrix();
        // Drawing a unit quad under a translate and scale lets fractional snapped edges reach the
        // fill. Adjacent rects that share an edge round it the same way, so no seam or overlap
        // appears.
        ctx.method_51448().translate(x0, y0);
        ctx.method_51448().scale(x1 - x0, y1 - y0);
        ctx.method_25294(0, 0, 1, 1, mul(color));
        ctx.method_51448().popMatrix();
    }

    private void border(class_332 ctx, float x, float y, float w, float h, int color) {
        // One device pixel in GUI units. At gui scale 3 this is 0.333, so borders stay hairline at
        // any scale. The side strips skip the corners already covered by the top and bottom
        // strips.
        float t = 1f / (ss <= 0 ? 1f : ss); // one device px
        fillDev(ctx, x, y, w, t, color);
        fillDev(ctx, x, y + h - t, w, t, color);
        fillDev(ctx, x, y + t, t, h - t * 2f, color);
        fillDev(ctx, x + w - t, y + t, t, h - t * 2f, color);
    }

    private void text(class_332 ctx, String s, float x, float y, int color) {
        if (s == null || s.isEmpty()) return;
        // The fill call takes integer coordinates. The integer part goes through the call, and the
        // fractional remainder through the matrix, so sub-pixel positions from the animations
        // survive.
        final float fx = (float) Math.floor(x), fy = (float) Math.floor(y);
        ctx.method_51448().pushMatrix();
        ctx.method_51448().translate(x - fx, y - fy);
        ctx.method_51433(tr(), s, (int) fx, (int) fy, mul(color), false);
        ctx.method_51448().popMatrix();
    }

    // ── color math (fade multiplier) ─────────────────────────────────────

    private int mul(int argb) {
        // Skips the work when no fade is running. Only alpha is scaled, never the RGB.
        if (fade >= 0.999f) return argb;
        int a = (argb >>> 24) & 0xFF;
        return withAlpha(argb, (int) clamp(a * fade, 0f, 255f));
    }

    // ── shared math ──────────────────────────────────────────────────────

    private static int withAlpha(int color, int alpha) {
        return (clamp(alpha, 0, 255) << 24) | (color & 0x00FFFFFF);
    }

    private static int lighten(int color, float k) {
        float t = clamp(k, 0f, 1f);
        int a = (color >>> 24) & 0xFF;
        int r = (color >> 16) & 0xFF;
        int g = (color >> 8) & 0xFF;
        int b = color & 0xFF;
        // Compound assignment casts back to int, so the result truncates. 100 lightened by 0.34
        // gives 152, not 153.
        r += (255 - r) * t;
        g += (255 - g) * t;
        b += (255 - b) * t;
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    private static float wrapDeg(float deg) {
        // Maps into -180..180. 270 becomes -90, and -190 becomes 170.
        float d = deg % 360f;
        if (d > 180f) d -= 360f;
        if (d < -180f) d += 360f;
        return d;
    }

    private static float clamp(float v, float min, float max) {
        return v < min ? min : Math.min(v, max);
    }

    private static int clamp(int v, int min, int max) {
        return v < min ? min : Math.min(v, max);
    }

    private static double clamp(double v, double min, double max) {
        return v < min ? min : Math.min(v, max);
    }

    private String fit(String s, int maxW) {
        if (s == null || s.isEmpty() || maxW <= 0) return "";
        if (tr().method_1727(s) <= maxW) return s;
        final String dots = "...";
        int dw = tr().method_1727(dots);
        StringBuilder sb = new StringBuilder();
        // Greedy, one character at a time, measuring the growing prefix. The result plus "..."
        // never exceeds maxW. If not even one character fits, only "..." is returned.
        for (int i = 0; i < s.length(); i++) {
            if (tr().method_1727(sb.toString() + s.charAt(i)) + dw > maxW) break;
            sb.append(s.charAt(i));
        }
        return sb + dots;
    }

    private void tooltip(class_332 ctx) {
        if (hoverTip == null || hoverTip.isEmpty()) return;
        float w = tr().method_1727(hoverTip) + 11f;
        // Kept 4 px inside the right screen edge and 4 px below the top.
        float x = Math.min(mx + 11f, field_22789 - w - 4f);
        float y = Math.max(4f, my - 17f);
        rect(ctx, x, y, w, 15f, content(CARD_BG));
        border(ctx, x, y, w, 15f, content(LINE));
        bar(ctx, x, y, w, 1f, ac());
        text(ctx, hoverTip, x + 5.5f, y + 4f, TXT_MAIN);
    }

    // ┌─────────────────────────────────────────────────────────────────────┐
    // │  Input                                                               │
    // └─────────────────────────────────────────────────────────────────────┘

    private static boolean inBox(double px, double py, int x, int y, int w, int h) {
        return px >= x && px <= x + w && py >= y && py <= y + h;
    }

    /**
     * Drag either preview while held: the player turns by yaw and pitch, the
     * halo rotates around two axes. Pitch is clamped so neither tumbles
     * upside-down
     */
    private void updateRotation(double cx, double cy) {
        if (rotating) {
            float turned = previewYaw + (float) (cx - lastMouseX) * 0.9f;
            // The cape preview spins the FULL circle; the others stay clamped
            previewYaw = (tab == Tab.CAPE) ? wrapDeg(turned) : clamp(turned, -YAW_MAX, YAW_MAX);
            previewPitch = clamp(previewPitch + (float) (cy - lastMouseY) * 0.35f, -PITCH_MAX, PITCH_MAX);
            lastMouseX = cx;
            lastMouseY = cy;
        }
        if (haloRotating) {
            haloYaw += (float) (cx - haloLastX) * 0.012f;
            // 0.012 rad per pixel. Pitch stops at ±1.45 rad, about 83°, so the ring never flips
            // past vertical. Yaw is unbounded.
            haloPitch = clamp(haloPitch + (float) (cy - haloLastY) * 0.012f, -1.45f, 1.45f);
            haloLastX = cx;
            haloLastY = cy;
        }
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        double cx = click.comp_4798();
        double cy = click.comp_4799();
        int button = click.method_74245();
        // hits is in draw order, so it is walked newest first and the element drawn on top takes
        // the click. The list is rebuilt every render, so a click is tested against the boxes of
        // the last drawn frame.
        for (int i = hits.size() - 1; i >= 0; i--) {
            Hit h = hits.get(i);
            if (h.box().contains(cx, cy)) {
                h.action().run(button, cx, cy);
                return true;
            }
        }
        // Grab the preview to turn it: the halo on HALO, the player otherwise.
        if (phase == P_IDLE) {
            // The halo box fields are written only while the HALO preview draws, and they are only
            // read when tab is HALO.
            if (tab == Tab.HALO && inBox(cx, cy, haloBoxX, haloBoxY, haloBoxW, haloBoxH)) {
                haloRotating = true;
                haloLastX = cx;
                haloLastY = cy;
                return true;
            }
            // The player rotates on CAPE, MODELS and WARDROBE
            if ((tab == Tab.CAPE || tab == Tab.MODELS || tab == Tab.WARDROBE)
                    && inBox(cx, cy, boxX, boxY, boxW, boxH)) {
                rotating = true;
                lastMouseX = cx;
                lastMouseY = cy;
                return true;
            }
        }
        return super.method_25402(click, doubled);
    }

    @Override
    public boolean method_25403(class_11909 click, double offsetX, double offsetY) {
        if (dragSlider != null) {
            // Uses mx from the last render, not the drag event's position, so the value can trail
            // the pointer by up to one frame.
            setSlider(dragSlider, mx);
            return true;
        }
        if (!rotating && !haloRotating) return super.method_25403(click, offsetX, offsetY);
        updateRotation(mx, my);
        return true;
    }

    @Override
    public boolean method_25406(class_11909 click) {
        dragSlider = null;
        rotating = false;
        haloRotating = false;
        return super.method_25406(click);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) {
        if (phase != P_IDLE) return true; // no scrolling while the roll owns the screen
        // 26 px per wheel notch. Rolling the wheel up lowers the target.
        final float step = (float) vertical * 26f;
        // Route by which column the cursor is over.
        if (inBox(mouseX, mouseY, listX, listTop, LIST_W, listBot - listTop)) {
            listTarget = clamp(listTarget - step, 0, listMax);
            return true;
        }
        if (inBox(mouseX, mouseY, setX, setTop, SET_W, setBot - setTop)) {
            setTarget = clamp(setTarget - step, 0, setMax);
            return true;
        }
        return super.method_25401(mouseX, mouseY, horizontal, vertical);
    }

    @Override
    public boolean method_25400(class_11905 input) {
        // Wardrobe inline rename swallows typing.
        if (wardrobeRenameFrom != null) {
            int cp = input.comp_4793();
            // Control characters and DEL are refused. The cap counts UTF-16 units, so a character
            // outside the BMP uses two of the 32.
            if (cp >= 32 && cp != 127 && wardrobeRenameBuf.length() < 32)
                wardrobeRenameBuf.appendCodePoint(cp);
            return true;
        }
        return super.method_25400(input);
    }

    @Override
    public boolean method_25404(class_11908 input) {
        int key = input.comp_4795();
        if (wardrobeRenameFrom != null) {
            // Esc leaves rename mode without renaming.
            if (key == 256) { wardrobeRenameFrom = null; return true; } // Esc
            if (key == 257 /* Enter */ || key == 335 /* KP_ENTER */) {
                String newName = wardrobeRenameBuf.toString().trim();
                String from = wardrobeRenameFrom;
                wardrobeRenameFrom = null;
                // An empty or unchanged name is dropped silently. A rename the wardrobe refuses
                // blips low.
                if (!newName.isEmpty() && !newName.equals(from) && !wardrobe().rename(from, newName)) blip(0.6f);
                return true;
            }
            if (key == 259) { // Backspace
                if (wardrobeRenameBuf.length() > 0) wardrobeRenameBuf.setLength(wardrobeRenameBuf.length() - 1);
                return true;
            }
            return true; // a rename field swallows every key, chars arrive via method_25400
        }
        if (key == 256) { // Esc
            // Esc during the spin ends the roll before takePrize runs, so no setting changes.
            if (phase != P_IDLE) cancelRoll();
            else method_25419();
            return true;
        }
        if (phase != P_IDLE) return true; // a running roll swallows every other key
        Tab[] all = Tab.values();
        if (key == 263 || key == 65) { // Left / A
            // Steps by enum ordinal and wraps at both ends.
            setTab(all[(tab.ordinal() - 1 + all.length) % all.length]);
            return true;
        }
        if (key == 262 || key == 68) { // Right / D
            setTab(all[(tab.ordinal() + 1) % all.length]);
            return true;
        }
        if (key == 82) { // R — roll this tab; Shift+R = roll everything
            // Bit 1 of the modifier flags marks Shift, which selects roll-all.
            startRoll(1 == (input.comp_4797() & 1));
            return true;
        }
        return super.method_25404(input);
    }

    // ┌─────────────────────────────────────────────────────────────────────┐
    // │  Close (open is animator.open() in init())                           │
    // └─────────────────────────────────────────────────────────────────────┘

    @Override
    public void method_25419() {
        // Only starts the fade. finishClose runs from render once closeProg reaches 1, which takes
        // about 0.22 s at CLOSE_SPEED. Repeat calls during the fade are ignored.
        if (closing) return;
        closing = true;
        closeProg = 0f;
    }

    private void finishClose() {
        if (field_22787 == null) return;
        // parent may be null for the no-argument constructor.
        field_22787.method_1507(parent);
    }

}
