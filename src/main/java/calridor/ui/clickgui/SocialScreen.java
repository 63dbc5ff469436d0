/*
 * Draws a two-tab social panel as an immediate-mode screen: tab 0 holds direct messages with
 * friends and tab 1 holds party chat. It reads its data from SocialManager.getInstance() and sends
 * actions back to it. Each render recomputes the layout, empties the hits and zones lists and
 * refills them while drawing, so clicks and wheel events act on what the previous frame drew,
 * searching the newest entries first. pushStep/pop wrap each section in the GuiAnimator open
 * animation, and beginTrans/endTrans wrap timestamp-driven micro animations that render clears
 * once they run out. Typed characters go to the StringBuilder named by activeInput.
 */
package calridor.ui.clickgui;

import com.mojang.authlib.GameProfile;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_412;
import net.minecraft.class_437;
import net.minecraft.class_639;
import net.minecraft.class_640;
import net.minecraft.class_642;
import net.minecraft.class_7532;
import net.minecraft.class_8685;

import org.lwjgl.glfw.GLFW;

import calridor.CalridorClient;
import calridor.cloud.CloudManager;
import calridor.config.ConfigManager;
import calridor.cosmetics.CapeManager;
import calridor.module.ModuleManager;
import calridor.module.Setting;
import calridor.module.client.ServerBridge;
import calridor.social.SocialManager;
import calridor.util.ChatUtil;
import calridor.util.EmoteReplacer;

/**
 * One instance keeps all view state between frames: open overlays, focused field, scroll offsets,
 * animation timestamps and the layout rectangles recomputed by each render.
 */
public class SocialScreen extends class_437 {

    /**
     * Screen handed back to method_1507 by finishClose. When it is null, method_25419 may set
     * detachOnClose instead.
     */
    private final class_437 parent;
    /**
     * Set by method_25419 only when parent is null and GuiAnimator.inputClose() is true. The next
     * render clears it, passes this screen and its animator to CloseOverlay.begin and calls
     * method_1507(null) without drawing anything.
     */
    private boolean detachOnClose;

    // layout, in fixed gui-scaled pixels.
    private static final int PANEL_W = 470, PANEL_H = 258;
    /**
     * Worked layout from these sizes: cx = panelX + 8 + 44 + 6 = panelX + 58, so cw = 470 - 8 - 58
     * = 404. bodyY = panelY + 36 and bodyBot = railBot = panelY + 200 give a 164-pixel body card,
     * or 146 while the disconnected banner takes 18.
     */
    private static final int PAD = 8;
    private static final int TAB_W = 92, TAB_H = 20, TAB_GAP = 6;
    private static final int RAIL_W = 44, HEAD = 32, HEAD_STEP = 36;
    /**
     * PROFILE_W sets where the message area starts: rightX = panelX + 8 + 140 + 8 = panelX + 156
     * and rightW = 470 - 8 - 156 = 306. BOT_H 44 puts bottomY at panelY + 206.
     */
    private static final int TITLE_H = 22, BOT_H = 44, PROFILE_W = 140;
    /**
     * ROW_H rows are stepped by ROW_H + 4 in the request and invite lists. The overlay lists
     * instead use hard-coded 22-pixel rows stepped by 25.
     */
    private static final int BAR_H = 16, IN_H = 20, ROW_H = 22, LINE_H = 11, SET_ROW_H = 26;

    /**
     * Lays out a message log inside pane 1. Bubbles wrap to 74% of w, so the usual w of cw - 8 =
     * 396 gives 293-pixel bubbles. Scroll values are zero or negative and are added to y. With 300
     * pixels of content in a 160-pixel view, maxScroll is 140 and a pinned log sits at -140,
     * showing the newest message. With 100 pixels of content, the Math.max term adds 60, so a
     * short log hugs the bottom instead of the top.
     */
    private void drawLog(class_332 ctx, class_327 tr, List<SocialManager.Message> log,
                         String peer, boolean party, int x, int top, int w, int bot, int mx, int my) {
        // A zero or negative height means the input strip has squeezed the log away, so nothing is
        // drawn and no scroll zone is registered.
        int viewH = bot - top;
        if (viewH <= 0) return;
        // Build every bubble once, for both the height pass and the draw.
        List<Bubble> bubbles = buildBubbles(tr, log, (int) (w * 0.74f), party);
        // An empty list also covers a null log, because buildBubbles returns an empty list for
        // null.
        if (bubbles.isEmpty()) {
            emptyState(ctx, tr, x, top, w, viewH, "No messages yet", "Say something below");
            return;
        }
        // The + 4 must match the by += b.h + 4 step below, or the scroll range and the drawn stack
        // would disagree.
        int contentH = 0;
        for (Bubble b : bubbles) contentH += b.h + 4;
        maxScroll[1] = Math.max(0, contentH - viewH);
        // While pinned, the log sticks to its newest message.
        if (logPinned) scroll[1] = -maxScroll[1];
        // Runs after the pinned assignment so any stored scroll beyond the new range is pulled
        // back. This matters when the log shrinks, for example after switching peers.
        clampScroll(1);
        // Zones are searched newest first by method_25401, so registering after the shell lets the
        // log take the wheel over anything drawn earlier under it.
        zone(x, top, w, viewH, 1);

        // clip bubbles against the log's bounds.
        beginClip(ctx, S_CONTENT, x, top, x + w, bot);
        // Bubbles start at the scrolled top plus the empty space when content is shorter than the
        // view; the Math.max keeps taller logs from being pushed up twice.
        int by = top + scroll[1] + Math.max(0, viewH - contentH);
        // i counts only bubbles actually drawn, so the row stagger in pushStep begins at 0 for the
        // first visible bubble rather than the first in the log.
        int i = 0;
        // the newest message pops in with the selected animation while it is fresh
        int lastIdx = bubbles.size() - 1;
        // Read once per call so every bubble in this frame tests its age against the same
        // duration.
        long popDur = microDur();
        for (int idx = 0; idx < bubbles.size(); idx++) {
            Bubble b = bubbles.get(idx);
            // Bubbles wholly above top or below bot are skipped but still advance by, keeping
            // positions stable while scrolling.
            if (by + b.h >= top && by <= bot) {
                // Only the last bubble can pop, and only if its message timestamp is fresh.
                boolean pop = idx == lastIdx && log != null && !log.isEmpty();
                long popTs = 0L;
                if (pop) {
                    SocialManager.Message last = log.get(log.size() - 1);
                    popTs = last.ts;
                    // too old (or stamped in the future) to animate.
                    long age = System.currentTimeMillis() - popTs;
                    // Example: with a 150 ms microDur, a message stamped 200 ms ago no longer
                    // animates, and one stamped in the future (negative age) is drawn plain.
                    if (age < 0 || age >= popDur) pop = false;
                }
                if (pop) {
                    // Math.max(1L, ...) guards the division; microDur is at least MICRO_MIN_MS
                    // anyway, so p moves from 0 to 1 over that span.
                    float p = clamp01((float) (System.currentTimeMillis() - popTs) / Math.max(1L, popDur));
                    // The true flag asks effectiveType for the contained variant, and seed 17
                    // fixes the pop's randomised parameters for this bubble.
                    GuiAnimator.Type type = GuiAnimator.effectiveType(animator.configuredType(), true);
                    GuiAnimator.Frame f = animator.transitionFrame(type, p, 17);
                    // The pop transform scales around the bubble's own centre and wraps the
                    // stagger transform pushed next; pop(ctx) and endTrans(ctx) undo them in
                    // reverse order.
                    beginTrans(ctx, f, x + w / 2f, by + b.h / 2f);
                    pushStep(ctx, G_ROW, S_CONTENT, i, x + w / 2f, by);
                    drawBubble(ctx, tr, b, peer, x, by, w, mx, my);
                    pop(ctx);
                    endTrans(ctx);
                } else {
                    pushStep(ctx, G_ROW, S_CONTENT, i, x + w / 2f, by);
                    drawBubble(ctx, tr, b, peer, x, by, w, mx, my);
                    pop(ctx);
                }
                // Counting here, inside the visibility test, keeps the stagger index in step with
                // the rows drawn.
                i++;
            }
            by += b.h + 4;
        }
        // Ends the clip that beginClip opened through method_44379; the scrollbar after it is
        // drawn unclipped.
        ctx.method_44380();
        // The bar sits 3 pixels in from the log's right edge, over the bubbles' margin.
        scrollbar(ctx, x + w - 3, top, bot, contentH, scroll[1]);
    }

    /**
     * Index into this array is the tab value: 0 is friends, 1 is party. Chips sit 100 pixels apart
     * from panelX + 2, and the indicator uses the same spacing.
     */
    private static final String[] TABS = {"Social", "Party"};

    // Head images.
    private static final boolean HEADS_ENABLED = true;

    // start steps per section. the opacity, size and slide ease in as each group appears.
    private static final float S_SHELL = 0.0f;
    /**
     * Sections start at increasing steps so the shell, rail, content and bottom strip appear in
     * that order. Rows add (index + 1) * ROW_STEP, so the third content row (index 2) starts at
     * 1.0 + 0.75 = 1.75.
     */
    private static final float S_RAIL = 0.5f;
    private static final float S_CONTENT = 1.0f;
    private static final float S_BOTTOM = 1.4f;
    private static final float ROW_STEP = 0.25f;
    /**
     * Group numbers only feed seed(), giving each group its own animation parameters.
     */
    private static final int G_SHELL = 0, G_RAIL = 1, G_CONTENT = 2, G_ROW = 3, G_BOTTOM = 4;

    // ebony palette.
    private static final int TXT_MAIN = 0xFFECECF2;
    /**
     * Text colours are opaque ARGB literals; ct() scales their alpha by the current frame and
     * keeps a floor of 4.
     */
    private static final int TXT_DIM = 0xFF8D8D9C;
    private static final int TXT_FAINT = 0xFF5F5F6D;
    private static final int TXT_GOOD = 0xFF6FE38A;
    private static final int TXT_BAD = 0xFFFF7070;
    /**
     * Color.getRGB packs alpha into the top byte, so these carry their own translucency before
     * tint multiplies it further.
     */
    private static final int PANEL_BG = new Color(13, 13, 19, 246).getRGB();
    private static final int CARD_BG = new Color(20, 20, 29, 235).getRGB();
    private static final int ROW_BG = new Color(26, 26, 36, 220).getRGB();
    private static final int ROW_HOVER = new Color(40, 40, 54, 238).getRGB();
    private static final int BUBBLE_IN = new Color(33, 33, 45, 238).getRGB();
    private static final int BTN_BG = new Color(44, 44, 58, 232).getRGB();
    private static final int BTN_HOVER = new Color(64, 64, 84, 240).getRGB();
    private static final int FIELD_BG = new Color(18, 18, 26, 226).getRGB();
    private static final int FIELD_FOCUS = new Color(24, 26, 42, 237).getRGB();
    /**
     * A 26-alpha white used for faint outlines on cards, rows and secondary buttons.
     */
    private static final int LINE = new Color(255, 255, 255, 26).getRGB();

    // Avatar palette, muted tones that read fine on the dark theme.
    private static final int[] AVATAR_COLORS = {
            0xFF5B8DEF, 0xFF6FCF97, 0xFFE0A458, 0xFFCB6FE3,
            0xFFEF6F8D, 0xFF4FC3CF, 0xFFB08CFF, 0xFFE3C96F
    };

    // the eighteen-colour picker.
    private static final int[] PICKER_COLORS = {
            0x5B8DEF, 0x4FC3CF, 0x6FCF97, 0x7BC96F,
            0xE3C96F, 0xE0A458, 0xEF6F8D, 0xCB6FE3,
            0xB08CFF, 0xF05C5C, 0x2E9E5B, 0x3A6EA5,
            0xE8E8F0, 0x9AA0B5, 0x6B7280, 0xFF7A45,
            0xFFD166, 0x06D6A0
    };

    // Overlays that own the body card in place of the history.
    private boolean plusOpen, configOpen, settingsOpen, colorOpen, capeOpen;
    // the config / cape the next message carries, if any
    private String pendingConfig, pendingCape;
    // A server address awaiting confirm, null when not asking.
    private String confirmConnect;

    // typing state for the text fields.
    private final StringBuilder msgInput = new StringBuilder();
    /**
     * Each StringBuilder backs one text field and survives between frames. activeBuf maps the
     * focused id to one of them, and the submit methods clear them after acting.
     */
    private final StringBuilder addFriend = new StringBuilder();
    private final StringBuilder inviteName = new StringBuilder();
    private final StringBuilder sendCfgTo = new StringBuilder();
    /**
     * Empty means no field has focus. The ids "msg", "addFriend", "invite" and "sendcfg" match
     * activeBuf and submitActive. Every mouse click clears this before dispatch, so only a click
     * on a field, whose handler sets its id, leaves one focused.
     */
    private String activeInput = "";

    // hover tooltip drawn near the cursor, set during render, painted last.
    private String hoverTip, hoverTipSub;

    // head images, a per-profile supplier the provider fetches and caches.
    private final Map<String, Supplier<class_8685>> skinCache = new HashMap<>();

    // Cloud skins, keyed by lowercased name.
    private final Map<String, class_2960> cloudSkins = new HashMap<>();
    /**
     * Lowercased names with a cloud-skin fetch in flight. add() returns false for a name already
     * here, so each name has at most one request outstanding. The callback removes the name before
     * decoding, so an empty or failed result lets a later frame ask again.
     */
    private final Set<String> cloudSkinFetching = ConcurrentHashMap.newKeySet();
    // A live slider drag on a module setting, value held while the button is down.
    private Setting dragSetting;
    /**
     * Copied from the slider row's bar at press time so applyDrag maps the cursor x onto the same
     * bar, even though hits are rebuilt each frame.
     */
    private int dragBarX, dragBarW;

    // From the social module's opacity setting. 1 means fully solid.
    private float uiFactor = 1f;

    // Micro transitions (overlay swap, row pop, press)
    private static final long MICRO_MIN_MS = 40;
    /**
     * Extra alpha multiplier set by beginTrans from its frame and put back to 1 by endTrans;
     * tint() applies it to both fills and text.
     */
    private float baseAlpha = 1f;

    /**
     * True only while maybePress has pushed a transform, so maybePressEnd pops exactly the
     * matrices that were pushed.
     */
    private boolean pressOn;

    // micro animation start times, 0 when idle.
    private long tabStart, peerStart, overlayStart, modalStart, headStart, pressStart;
    /**
     * Name whose rail head pulses; render clears it together with headStart once microDur has
     * passed.
     */
    private String headName;
    /**
     * overlayDir and modalDir are 1 while opening and -1 while closing. The closing case makes
     * microFrame run backwards and tells render to tear down when the time expires.
     */
    private int tabDir, overlayDir = 1, modalDir = 1;
    /**
     * Cursor position of the last click. maybePress plays the press animation on the control whose
     * rectangle contains it.
     */
    private int pressX, pressY;
    /**
     * Tab indices the underline slides between; -1 in indicatorFrom means no slide is running.
     */
    private int indicatorFrom = -1, indicatorTo = -1;
    /**
     * Start time of the underline slide; render resets it to 0 after fullDur.
     */
    long indicatorStart;

    // live layout: origin centres the shared scale pivot, bands tile the panel.
    private int panelX, panelY;
    /**
     * Recomputed at the start of every render from the window size, so the click code reads values
     * from the last frame drawn.
     */
    private int railX, railY, railBot;
    /**
     * cx/cw bound the title, banner and body column; rightX/rightW bound the message controls in
     * the bottom strip.
     */
    private int cx, cw, titleY, bodyY, bodyBot, bottomY, rightX, rightW;
    /**
     * Tabs sit TAB_H + TAB_GAP above panelY, outside the panel, so method_25402 tests them
     * separately before closing on an outside click.
     */
    private int tabStripY;

    /**
     * The animator's configured duration with a 40 ms floor. Tab switches, the underline slide and
     * overlay swaps use it.
     */
    private long fullDur() {
        return Math.max(MICRO_MIN_MS, (long) animator.transitionDuration());
    }

    // Micro motions run this fraction of the already-clamped full-menu length.
    private long microDur() {
        // Example: a 300 ms menu duration at scale 0.5 gives 150 ms. Scale 0 gives 0, which the
        // floor lifts to 40 ms.
        return Math.max(MICRO_MIN_MS, (long) (fullDur() * microScale()));
    }

    // social module's "animation scale" setting, 0 snaps, 1 matches the menu.
    private float microScale() {
        // Falls back to 0.5 when the Social module or its "animscale" setting is absent. The
        // stored value is clamped into 0..1.
        calridor.module.Module social = socialModule();
        if (social == null) return 0.5f;
        Setting s = social.getSetting("animscale");
        if (s == null) return 0.5f;
        return Math.max(0.0f, Math.min(1.0f, (float) s.value));
    }

    /**
     * A start of 0 means idle and never counts as done, so render's clean-up only touches
     * animations that actually ran.
     */
    private static boolean animDone(long start, long dur) {
        return start != 0L && System.currentTimeMillis() - start >= dur;
    }

    /**
     * Produces the transform for a timestamp-driven animation. It returns IDENTITY when idle or
     * finished, so callers can wrap unconditionally. With out set, progress runs from 1 down to 0,
     * playing the same motion in reverse for closing overlays and the fading modal.
     */
    private GuiAnimator.Frame microFrame(long start, long dur, boolean contained, int seed, boolean out) {
        if (start == 0L) return GuiAnimator.Frame.IDENTITY;
        float p = clamp01((float) (System.currentTimeMillis() - start) / Math.max(1L, dur));
        if (p >= 1f) return GuiAnimator.Frame.IDENTITY;
        float t = out ? 1f - p : p;
        GuiAnimator.Type type = GuiAnimator.effectiveType(animator.configuredType(), contained);
        return animator.transitionFrame(type, t, seed);
    }

    /**
     * Translating to the pivot plus the frame offset, scaling, then translating back scales around
     * (px, py). Scale is floored at 0.05 so a near-zero frame cannot collapse the matrix. Each
     * call must be matched by endTrans.
     */
    private void beginTrans(class_332 ctx, GuiAnimator.Frame f, float px, float py) {
        baseAlpha = f.alpha();
        ctx.method_51448().pushMatrix();
        ctx.method_51448().translate(px + f.offsetX(), py + f.offsetY());
        ctx.method_51448().scale(Math.max(0.05f, f.scale()));
        ctx.method_51448().translate(-px, -py);
    }

    /**
     * Pops the matrix and resets baseAlpha to full for everything drawn afterwards.
     */
    private void endTrans(class_332 ctx) {
        ctx.method_51448().popMatrix();
        baseAlpha = 1f;
    }

    /**
     * Plays the click bounce on the control under the last press. It is called before the control
     * draws and must be followed by maybePressEnd.
     */
    private void maybePress(class_332 ctx, int x, int y, int w, int h) {
        if (pressStart == 0L) return;
        // only the one control under the press plays it.
        if (pressX < x || pressX >= x + w || pressY < y || pressY >= y + h) return;
        // An expired press is cleared here as well as in render, so controls drawn before render's
        // check never replay it.
        long dur = microDur();
        if (System.currentTimeMillis() - pressStart >= dur) {
            pressStart = 0L;
            return;
        }
        // Same 0..1 progress scheme as microFrame, measured against microDur.
        float p = clamp01((float) (System.currentTimeMillis() - pressStart) / Math.max(1L, dur));
        GuiAnimator.Type t = animator.configuredType();
        // NONE and FADE are replaced with BOUNCE, so a press still shows motion when the menu
        // transition is off or only fades.
        if (t == GuiAnimator.Type.NONE || t == GuiAnimator.Type.FADE) {
            t = GuiAnimator.Type.BOUNCE;
        }
        t = GuiAnimator.effectiveType(t, true);
        // Seeding from the press coordinates gives each press spot its own variation, for example
        // (100, 50) gives 100*31 + 50*17 = 3950.
        GuiAnimator.Frame f = animator.transitionFrame(t, p, pressX * 31 + pressY * 17);
        // No fade on push, opacity stays full so the chip never flashes invisible.
        beginTrans(ctx, new GuiAnimator.Frame(1f, f.scale(), f.offsetX(), f.offsetY(), f.chroma()),
                x + w / 2f, y + h / 2f);
        // Tells maybePressEnd that a transform is open to close.
        pressOn = true;
    }

    /**
     * Pairs with maybePress; without the pressOn check, controls that did not start a press would
     * pop someone else's matrix.
     */
    private void maybePressEnd(class_332 ctx) {
        if (pressOn) {
            endTrans(ctx);
            pressOn = false;
        }
    }

    // A control's click handler, given the mouse button.
    private interface Action {
        /**
         * button is the raw mouse button number; the handlers here treat 1 as right-click (copy,
         * kick, colour picker) and 0 as left.
         */
        void run(int button);
    }

    // One deferred control. clipTop/clipBot clamp a hit to a list's visible slice
    // so a row scrolled out of view cannot be clicked.
    private record Hit(int x, int y, int w, int h, int clipTop, int clipBot, String tip, Action action) {
    }

    // A scrollable area. pane is 0 rail, 1 body, 2 overlay.
    private record Zone(int x, int y, int w, int h, int pane) {
    }

    /**
     * Pane numbers double as indices into scroll and maxScroll; the overlay pane 2 is reset to 0
     * whenever an overlay opens or closes.
     */
    private static final int P_RAIL = 0, P_BODY = 1, P_OVERLAY = 2;

    /**
     * Rebuilt during every render; method_25402 walks it from the end so the control drawn last,
     * and so on top, wins the click.
     */
    private final List<Hit> hits = new ArrayList<>();
    private final List<Zone> zones = new ArrayList<>();
    /**
     * Per-pane offsets kept in [-maxScroll, 0] by clampScroll; a value of -40 draws the list 40
     * pixels higher.
     */
    private final int[] scroll = new int[3];
    private final int[] maxScroll = new int[3];

    /**
     * True keeps the log scrolled to its newest message. Wheel input recomputes it, and sending,
     * switching tab or selecting a peer set it back to true.
     */
    private boolean logPinned = true;

    /**
     * Drives the open and close animations, the per-section stagger frames and the transition
     * frames for micro motions.
     */
    private final GuiAnimator animator = new GuiAnimator();
    /**
     * Keeps repeated method_25426 calls from restarting the open animation.
     */
    private boolean opened;
    /**
     * Frame last pushed by push(); tint() reads its alpha, and pop() resets it to IDENTITY.
     */
    private GuiAnimator.Frame frame = GuiAnimator.Frame.IDENTITY;
    /**
     * Centre of the panel, around which push() scales every section so the whole panel grows from
     * its middle.
     */
    private float pivotX, pivotY;
    /**
     * Last System.nanoTime reading for frameSeconds; 0 makes its first call return a nominal 1/60
     * second.
     */
    private long lastNanos;

    // open/close state, current tab, etc.
    private int tab;
    private float indicator = -1f;
    /**
     * Null means no conversation is open, which makes the social body show requests or an empty
     * state.
     */
    private String selectedPeer;
    private int partyId;

    // Panel fill, faded to the ClickGUI panel opacity in clean mode.
    private int panelTint(int color) {
        // Only in the ClickGUI clean mode is the panel's own alpha swapped for that module's
        // panelopacity value, default 20.
        return isClean() ? withAlpha(color, getAlpha("panelopacity", 20)) : color;
    }

    /**
     * parent is kept for finishClose; the title text passed to super is "Social".
     */
    public SocialScreen(class_437 parent) {
        super(class_2561.method_43470("Social"));
        this.parent = parent;
    }

    /**
     * The open animation starts once per instance, on the first init.
     */
    @Override
    protected void method_25426() {
        super.method_25426();
        if (!opened) {
            animator.open();
            opened = true;
        }
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    // helpers.

    private Theme t() {
        // The active Theme. Only its accent colour is read here, through ac().
        return Theme.current;
    }

    private int ac() {
        return t().accent.getRGB();
    }

    private ConfigManager cm() {
        // Null whenever CalridorClient has no instance yet; mm() follows the same rule.
        return CalridorClient.getInstance() == null ? null : CalridorClient.getInstance().getConfigManager();
    }

    private ModuleManager mm() {
        return CalridorClient.getInstance() == null ? null : CalridorClient.getInstance().getModuleManager();
    }

    /**
     * Lookup by the module name "Social"; its settings drive opacity, animation scale and the
     * server-info toggle.
     */
    private calridor.module.Module socialModule() {
        return mm() == null ? null : mm().getModule("Social");
    }

    // join button in a chat title only shows when the "server info" setting is on
    private boolean showServerInfo() {
        calridor.module.Module social = socialModule();
        // Shows server info when the module or its "showserver" setting is absent.
        if (social == null) return true;
        Setting s = social.getSetting("showserver");
        return s == null || s.asBoolean();
    }

    private float uiOpacity() {
        calridor.module.Module social = socialModule();
        if (social == null) return 1f;
        Setting s = social.getSetting("opacity");
        if (s == null) return 1f;
        // The setting is on a 0..255 scale with a floor of 0.2. For example, 128 gives 0.502 and
        // 20 gives 0.078, which becomes 0.2, so the panel never fades out entirely.
        return Math.max(0.2f, Math.min(1f, (float) s.value / 255f));
    }

    // put text on the system clipboard (the join button's "copy address").
    private void copyToClipboard(String text) {
        // A missing client, null text or empty text does nothing. Any exception from GLFW is
        // swallowed, and then no chat line is sent.
        if (field_22787 == null || text == null || text.isEmpty()) return;
        try {
            GLFW.glfwSetClipboardString(field_22787.method_22683().method_4490(), text);
            ChatUtil.send("§7[§bSocial§7] §fCopied §b" + text + "§f to clipboard");
        } catch (Throwable ignored) {
        }
    }

    // ask to connect to an address. An invalid one is reported and ignored.
    private void requestConnect(String address) {
        // "singleplayer" is what a friend's server field holds outside a server, so it is silently
        // ignored rather than offered as a join.
        if (address == null || address.isEmpty() || "singleplayer".equalsIgnoreCase(address)) return;
        // Addresses that fail class_639.method_36224 get an error line in chat instead of a
        // confirm popup.
        if (!class_639.method_36224(address)) {
            ChatUtil.send("§cInvalid server address: §f" + address);
            return;
        }
        // Already on this server.
        if (field_22787 != null && field_22787.method_1558() != null
                && field_22787.method_1558().field_3761 != null
                && field_22787.method_1558().field_3761.equalsIgnoreCase(address)) {
            // The comparison with the current server's field_3761 ignores case, so "Play.Example"
            // matches "play.example".
            ChatUtil.send("§eYou are already on " + address);
            return;
        }
        // Opening the popup starts its modal animation. Render draws confirmOverlay while
        // confirmConnect is non-null and clears modalStart when the animation ends.
        confirmConnect = address;
        modalStart = System.currentTimeMillis();
        modalDir = 1;
    }

    // back out. Keeps the address on screen while the popup fades out.
    private void cancelConnect() {
        // A second cancel while the fade-out is already running removes the popup immediately
        // instead of restarting the fade.
        if (modalStart != 0L && modalDir <= 0) {
            confirmConnect = null;
            modalStart = 0L;
            return;
        }
        // Starts the fade-out; render nulls confirmConnect once microDur has elapsed with modalDir
        // negative.
        modalStart = System.currentTimeMillis();
        modalDir = -1;
    }

    // leave for the given server.
    private void connectTo(String address) {
        // Cleared before connecting so the popup is gone even when the connect attempt throws.
        confirmConnect = null;
        if (field_22787 == null || address == null || address.isEmpty()) return;
        try {
            // The address is parsed by class_639.method_2950 and also used as both fields of the
            // class_642 entry; any exception is reported in chat with its message.
            class_412.method_36877(this, field_22787,
                    class_639.method_2950(address),
                    new class_642(address, address, class_642.class_8678.field_45611),
                    false, null);
        } catch (Throwable t) {
            ChatUtil.send("§cCould not connect: §f" + t.getMessage());
        }
    }

    // the store, null until the social service has started.
    private SocialManager sm() {
        return SocialManager.getInstance();
    }

    // your own username, "?" until it is known.
    private String ownName() {
        // "?" stands in until SocialManager knows the name; head() then draws a "?" initial.
        String n = SocialManager.ownName();
        return n != null && !n.isEmpty() ? n : "?";
    }

    /**
     * Half-open test: a control at x with width w covers x up to x + w - 1.
     */
    private boolean in(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    // A point hit only within a figure's slice of a list, clipTop/clipBot.
    private boolean hit(int mx, int my, int x, int y, int w, int h, int clipTop, int clipBot) {
        // Adds the list's visible band to in(), so a row scrolled behind the clip shows no hover.
        return my >= clipTop && my < clipBot && in(mx, my, x, y, w, h);
    }

    // The ClickGUI module's "clean" flag.
    private boolean isClean() {
        // False when the module manager, the ClickGUI module or its "clean" setting is missing.
        if (mm() == null) return false;
        calridor.module.Module m = mm().getModule("ClickGUI");
        return m != null && m.getSetting("clean") != null && m.getSetting("clean").asBoolean();
    }

    // Alpha read from the ClickGUI module, panel surfaces only.
    private int getAlpha(String setting, int def) {
        if (mm() == null) return def;
        calridor.module.Module m = mm().getModule("ClickGUI");
        if (m == null) return def;
        Setting s = m.getSetting(setting);
        // The setting value is clamped into 0..255; def is used only when the module manager,
        // module or setting is missing.
        return s != null ? Math.max(0, Math.min(255, (int) s.value)) : def;
    }

    // Animation seed for one element of a group.
    private static int seed(int group, int row) {
        // Example: group 3, row 2 gives 3*131 + 2*17 + 7 = 434. The -1 index used for section
        // backgrounds gives group*131 - 10.
        return group * 131 + row * 17 + 7;
    }

    // Animation step for an element: by screen position, or section plus row stagger.
    private float step(float section, int index, float x, float y) {
        // In SPATIAL order the step depends only on screen position, so section and index are
        // ignored. Otherwise a row index of -1 gives the section's own step and index 0 gives
        // section + 0.25.
        if (animator.order() == GuiAnimator.Order.SPATIAL) {
            return animator.spatialStep(x, y, field_22789, field_22790);
        }
        // Example: the content section (1.0) at row 3 starts at 1.0 + 4 * 0.25 = 2.0.
        return section + (index + 1) * ROW_STEP;
    }

    /**
     * Combines step and seed so each element gets its own open-animation frame; every call needs a
     * matching pop.
     */
    private void pushStep(class_332 ctx, int group, float section, int index, float ax, float ay) {
        push(ctx, animator.frame(step(section, index, ax, ay), seed(group, index)));
    }

    // One composed transform around the panel pivot.
    private void push(class_332 ctx, GuiAnimator.Frame f) {
        // Stores the frame for tint() and scales around the panel pivot rather than the element,
        // so sections move as parts of one panel.
        frame = f;
        float s = Math.max(0.05f, f.scale());
        ctx.method_51448().pushMatrix();
        ctx.method_51448().translate(pivotX + f.offsetX(), pivotY + f.offsetY());
        ctx.method_51448().scale(s, s);
        ctx.method_51448().translate(-pivotX, -pivotY);
    }

    /**
     * Resetting frame to IDENTITY makes anything drawn after the pop use full alpha again.
     */
    private void pop(class_332 ctx) {
        ctx.method_51448().popMatrix();
        frame = GuiAnimator.Frame.IDENTITY;
    }

    // Applies the current frame's alpha; text keeps a minimum so it stays drawable.
    private int c(int color) {
        // Fills and lines use this; it also applies uiFactor, the Social opacity setting.
        return tint(color, false);
    }

    /**
     * Text uses this; it skips uiFactor so labels stay readable on a translucent panel.
     */
    private int ct(int color) {
        return tint(color, true);
    }

    /**
     * Scales the colour's alpha by frame alpha, baseAlpha and, for non-text, uiFactor. Example:
     * alpha 246 at frame alpha 0.5 with uiFactor 0.8 gives (int)(246 * 0.5 * 0.8) = 98.
     */
    private int tint(int color, boolean text) {
        float a = frame.alpha();
        float f = baseAlpha * (text ? 1f : uiFactor);
        // The common fully opaque case returns the colour untouched.
        if (a >= 1f && f >= 1f) return color;
        int out = (int) (((color >>> 24) & 0xFF) * Math.max(0f, a) * f);
        // Text alpha never drops below 4, so labels are not fully transparent even at the start of
        // a fade.
        if (text) out = Math.max(4, out);
        return (color & 0x00FFFFFF) | (out << 24);
    }

    // A rect mapped through the frame's transform into screen space.
    private int[] screenRect(GuiAnimator.Frame f, int x1, int y1, int x2, int y2) {
        // Applies the same pivot, offset and scale as push() to a rectangle so clip bounds follow
        // the animated content.
        float s = Math.max(0.05f, f.scale());
        int ax = Math.round(pivotX + f.offsetX() + (x1 - pivotX) * s);
        int ay = Math.round(pivotY + f.offsetY() + (y1 - pivotY) * s);
        int bx = Math.round(pivotX + f.offsetX() + (x2 - pivotX) * s);
        int by = Math.round(pivotY + f.offsetY() + (y2 - pivotY) * s);
        // Corners are sorted so the result is top-left then bottom-right.
        return new int[]{Math.min(ax, bx), Math.min(ay, by), Math.max(ax, bx), Math.max(ay, by)};
    }

    private void beginClip(class_332 ctx, float section, int x1, int y1, int x2, int y2) {
        // Uses the section's own step (index -1) and the content seed so the clip moves with that
        // section's background card.
        GuiAnimator.Frame f = animator.frame(step(section, -1, (x1 + x2) / 2f, (y1 + y2) / 2f), seed(2, -1));
        int[] cl = screenRect(f, x1, y1, x2, y2);
        // Coordinates are kept non-negative and the box at least 1 pixel wide and tall, so a
        // collapsed early frame still gives a valid clip.
        ctx.method_44379(Math.max(0, cl[0]), Math.max(0, cl[1]),
                Math.max(cl[0] + 1, cl[2]), Math.max(cl[1] + 1, cl[3]));
    }

    // wall clock dt for the non-linear easings, clamped across a pause
    private float frameSeconds() {
        // Time since the previous call, for easings that integrate over real time.
        long now = System.nanoTime();
        if (lastNanos == 0L) {
            lastNanos = now;
            return 1f / 60f;
        }
        float dt = (now - lastNanos) / 1_000_000_000f;
        lastNanos = now;
        // Clamped to 0..0.1 s so a pause or stall cannot make an easing jump.
        return Math.max(0f, Math.min(0.1f, dt));
    }

    // Rect minus its corners.
    private void roundRect(class_332 ctx, int x1, int y1, int x2, int y2, int col) {
        // Boxes under 3 pixels in either direction are filled whole, because trimming corners
        // would leave nothing.
        if (x2 - x1 < 3 || y2 - y1 < 3) {
            ctx.method_25294(x1, y1, x2, y2, col);
            return;
        }
        // The top and bottom strips are inset by one pixel each side, leaving the four corner
        // pixels empty.
        ctx.method_25294(x1 + 1, y1, x2 - 1, y1 + 1, col);     // top
        ctx.method_25294(x1, y1 + 1, x2, y2 - 1, col);         // middle
        ctx.method_25294(x1 + 1, y2 - 1, x2 - 1, y2, col);     // bottom
    }

    // Hollow roundRect ring, drawn over a filled one to outline it.
    private void roundBorder(class_332 ctx, int x1, int y1, int x2, int y2, int col) {
        // Four one-pixel strips that skip the same corner pixels roundRect leaves empty, so a
        // border fits its fill exactly.
        ctx.method_25294(x1 + 1, y1, x2 - 1, y1 + 1, col);      // top
        ctx.method_25294(x1 + 1, y2 - 1, x2 - 1, y2, col);      // bottom
        ctx.method_25294(x1, y1 + 1, x1 + 1, y2 - 1, col);      // left
        ctx.method_25294(x2 - 1, y1 + 1, x2, y2 - 1, col);      // right
    }

    /**
     * Clamps a into 0..255 before packing, so withAlpha(x, 300) gives full alpha.
     */
    private static int withAlpha(int color, int a) {
        return (color & 0x00FFFFFF) | (Math.max(0, Math.min(255, a)) << 24);
    }

    /**
     * Clamps to the 0..1 range used by every animation progress here.
     */
    private static float clamp01(float v) {
        return v < 0f ? 0f : v > 1f ? 1f : v;
    }

    // A small rounded presence dot.
    private void dot(class_332 ctx, int x, int y, int col) {
        // Two overlapping rectangles make a 4×4 plus shape, a dot with cut corners.
        ctx.method_25294(x + 1, y, x + 3, y + 4, col);
        ctx.method_25294(x, y + 1, x + 4, y + 3, col);
    }

    // A person's chosen colour, else one picked from the palette by name.
    private int avatarColor(String name) {
        // A stored colour of 0 means the person picked none. Any other value is forced opaque by
        // OR-ing 0xFF000000.
        if (name != null && !name.isEmpty() && sm() != null) {
            int col = sm().colorFor(name);
            if (col != 0) return 0xFF000000 | (col & 0x00FFFFFF);
        }
        if (name == null || name.isEmpty()) return AVATAR_COLORS[0];
        // Hashing the lowercased name gives "Alex" and "alex" the same one of the eight palette
        // colours on every frame.
        return AVATAR_COLORS[Math.abs(name.toLowerCase().hashCode()) % AVATAR_COLORS.length];
    }

    // Skin face, or an initial-letter head as a stand in.
    private void head(class_332 ctx, class_327 tr, String name, int x, int y, int size) {
        // When no skin is ready, a coloured square with the first letter stands in.
        if (drawSkinHead(ctx, name, x, y, size)) return;
        roundRect(ctx, x, y, x + size, y + size, c(avatarColor(name)));
        // Null or empty names show "?"; others show their first character upper-cased.
        String ch = name == null || name.isEmpty() ? "?" : name.substring(0, 1).toUpperCase();
        // The letter is centred horizontally, and the (size - 8) / 2 offset centres an 8-pixel
        // glyph vertically.
        ctx.method_25303(tr, ch, x + (size - tr.method_1727(ch)) / 2, y + (size - 8) / 2, ct(0xFF0E0E16));
    }

    // The player face drawn by class_7532, at any size. A name not resolved yet
    // returns false so the initial letter head stands in.
    private boolean drawSkinHead(class_332 ctx, String name, int x, int y, int size) {
        // The cloud skin takes priority over the profile skin. Any exception gives false, so a
        // broken texture falls back to the letter head instead of breaking the frame.
        try {
            if (field_22787 == null || name == null || name.isEmpty()) return false;
            // A cloud texture is drawn with class_7532.method_44445; a profile skin uses
            // method_44443.
            class_2960 cid = cloudSkinTexture(name);
            if (cid != null) {
                class_7532.method_44445(ctx, cid, x, y, size, true, false, c(0xFFFFFFFF));
                return true;
            }
            // Null means nothing is known yet, for example a friend whose uuid is still being
            // looked up.
            class_8685 tex = skinFor(name);
            if (tex == null) return false;
            class_7532.method_44443(ctx, tex, x, y, size, c(0xFFFFFFFF));
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    // A cloud skin as a registered texture, fetched in the background and cached by name.
    private class_2960 cloudSkinTexture(String name) {
        // Names are cached in lowercase, so differently cased spellings share one texture.
        String key = name.toLowerCase();
        class_2960 id = cloudSkins.get(key);
        if (id != null) return id;
        // A miss starts a background fetch and returns null for this frame; fetchCloudSkin drops
        // repeat calls while one is in flight.
        fetchCloudSkin(name);
        return null;
    }

    private void fetchCloudSkin(String name) {
        String key = name.toLowerCase();
        // A key already in the set means a fetch is running, so nothing else happens.
        if (!cloudSkinFetching.add(key)) return;
        // The callback gets base64 image data, or null or empty when there is nothing to use.
        CloudManager.fetchSkinByName(name, b64 -> {
            cloudSkinFetching.remove(key);
            if (b64 == null || b64.isEmpty()) return;
            try {
                // Decodes the base64 text to PNG bytes and builds a class_1011 from them with
                // method_49277.
                byte[] png = Base64.getDecoder().decode(b64);
                class_1011 img = class_1011.method_49277(png);
                // Lowercase key characters other than letters, digits and underscore become
                // underscores: "steve-1" gives the id calridor:skin_steve_1.
                class_2960 id = class_2960.method_60655("calridor",
                        "skin_" + key.replaceAll("[^a-z0-9_]", "_"));
                field_22787.method_1531().method_4616(id,
                        new class_1043(() -> "cloud-skin-" + key, img));
                // The id is cached only after registration succeeds. Any exception leaves the
                // cache empty, so a later frame asks again.
                cloudSkins.put(key, id);
            } catch (Throwable ignored) {
            }
        });
    }

    // A player's skin from their profile, you from your own, others from the
    // current server's tab list, cached per uuid. Null when nothing is known
    // yet. The initial letter head is the stand in meanwhile.
    private class_8685 skinFor(String name) {
        // Your own name, compared ignoring case, uses your own profile.
        GameProfile self = field_22787.method_53462();
        if (self != null && self.name() != null && name.equalsIgnoreCase(self.name())) {
            return providerSkin(self);
        }
        // A friend's uuid gives a face from the skin provider, otherwise fall back to the tab list.
        SocialManager.Friend f = sm().getFriend(name);
        // A known friend supplies the stored spelling and uuid; anyone else keeps the given name
        // and an empty uuid.
        String friendName = name;
        String uuid = "";
        if (f != null) {
            friendName = f.name;
            uuid = f.uuid;
        }
        // A malformed uuid makes UUID.fromString throw; the exception is caught and the lookup
        // falls through to the tab list.
        if (uuid != null && !uuid.isEmpty()) {
            try {
                class_8685 t = providerSkin(new GameProfile(UUID.fromString(uuid), friendName));
                if (t != null) return t;
            } catch (Throwable ignored) {
            }
        } else {
            // no uuid held yet, ask the store to look it up.
            sm().requestUuidIfNeeded(name);
        }
        // Last resort: the current connection's player list entry for that exact name, when
        // connected to a server.
        if (field_22787.method_1562() != null) {
            class_640 entry = field_22787.method_1562().method_73471(name);
            if (entry != null) return entry.method_52810();
        }
        return null;
    }

    /**
     * Caches the supplier from method_73544 per lowercased uuid, or per name when the profile has
     * no id. The provider is then asked once per profile, and get() is called each frame.
     */
    private class_8685 providerSkin(GameProfile profile) {
        if (field_22787.method_1582() == null || profile == null) return null;
        String key = profile.id() != null ? profile.id().toString() : String.valueOf(profile.name());
        Supplier<class_8685> sup = skinCache.get(key.toLowerCase());
        if (sup == null) {
            sup = field_22787.method_1582().method_73544(profile, false);
            skinCache.put(key.toLowerCase(), sup);
        }
        // The supplier's value can change between frames; whatever it returns is passed straight
        // back, and skinFor treats null as not ready.
        return sup.get();
    }

    // A player's uuid, you by your own profile, others by what the store holds
    private String uuidFor(String name) {
        // Null or empty names give "". Your own name reads the profile id, which may also be
        // absent.
        if (name == null || name.isEmpty()) return "";
        GameProfile self = field_22787 == null ? null : field_22787.method_53462();
        if (self != null && self.name() != null && name.equalsIgnoreCase(self.name())) {
            UUID id = self.id();
            return id == null ? "" : id.toString();
        }
        // Everyone else comes from SocialManager's store, or "" when the store has not started.
        return sm() == null ? "" : sm().uuidFor(name);
    }

    // Width of a status tag, for layout.
    private int badgeW(class_327 tr, String s) {
        // Four pixels of padding on each side of the text.
        return tr.method_1727(s) + 8;
    }

    // A tiny rounded status tag.
    private void badge(class_332 ctx, class_327 tr, int x, int y, String s, int bg, int fg) {
        // Badges are 11 pixels tall, with text 4 pixels in and 2 pixels down.
        int w = badgeW(tr, s);
        roundRect(ctx, x, y, x + w, y + 11, c(bg));
        ctx.method_25303(tr, s, x + 4, y + 2, ct(fg));
    }

    // The centered empty state for a body pane that has nothing to show.
    private void emptyState(class_332 ctx, class_327 tr, int x, int y, int w, int h, String title, String sub) {
        // The title sits 12 pixels above the vertical centre, with the subtitle one line below.
        // Both are centred horizontally.
        pushStep(ctx, G_CONTENT, S_CONTENT, 0, x + w / 2f, y + h / 2f);
        int ty = y + h / 2 - 12;
        ctx.method_25303(tr, title, x + (w - tr.method_1727(title)) / 2, ty, ct(TXT_DIM));
        ctx.method_25303(tr, sub, x + (w - tr.method_1727(sub)) / 2, ty + 12, ct(TXT_FAINT));
        pop(ctx);
    }

    // A thin scrollbar for a scrollable pane.
    private void scrollbar(class_332 ctx, int x, int top, int bot, int contentH, int scrollV) {
        // Nothing is drawn when everything fits. Example: a 160-pixel view over 400 pixels of
        // content gives a 64-pixel thumb, and at scroll -120 of 240 it sits 48 pixels down.
        int viewH = bot - top;
        if (contentH <= viewH || viewH <= 0) return;
        // The 14-pixel minimum keeps the thumb visible for very long lists.
        int thumb = Math.max(14, Math.round(viewH * ((float) viewH / contentH)));
        int max = contentH - viewH;
        // Scroll is negative, so negating it gives the fraction scrolled down.
        float f = max <= 0 ? 0f : clamp01(-scrollV / (float) max);
        int ty = top + Math.round((viewH - thumb) * f);
        pushStep(ctx, G_CONTENT, S_CONTENT, 0, x, (top + bot) / 2f);
        ctx.method_25294(x, top, x + 2, bot, c(withAlpha(0xFFFFFFFF, 14)));
        roundRect(ctx, x, ty, x + 2, ty + thumb, c(withAlpha(ac(), 180)));
        pop(ctx);
    }

    // Truncates a string to fit a pixel width, with an ellipsis.
    private String fit(class_327 tr, String s, int maxW) {
        // Null gives an empty string and text that fits is returned unchanged.
        if (s == null) return "";
        if (tr.method_1727(s) <= maxW) return s;
        StringBuilder out = new StringBuilder();
        // Keeps adding characters while the prefix plus ".." fits, so the result including the
        // dots is no wider than maxW, except when even one character does not fit.
        for (int i = 0; i < s.length(); i++) {
            if (tr.method_1727(out.toString() + s.charAt(i) + "..") > maxW) break;
            out.append(s.charAt(i));
        }
        // Truncated text ends with two dots, not three.
        return out + "..";
    }

    // the tail of a string, for fields where the caret end is what matters.
    private String fitEnd(class_327 tr, String s, int maxW) {
        // Keeps the end of the text visible, so the caret end of a long entry stays on screen.
        if (s == null) return "";
        if (tr.method_1727(s) <= maxW) return s;
        int start = 0;
        while (start < s.length() && tr.method_1727(s.substring(start)) > maxW) start++;
        return s.substring(start);
    }

    // wraps text at word boundaries to fit maxW.
    private List<String> wrap(class_327 tr, String text, int maxW) {
        // Null or empty text gives one empty line, so a message with only an attachment still gets
        // one text row.
        List<String> out = new ArrayList<>();
        if (text == null || text.isEmpty()) {
            out.add("");
            return out;
        }
        StringBuilder line = new StringBuilder();
        // Splitting on single spaces and skipping empty pieces collapses runs of spaces into one.
        for (String word : text.split(" ")) {
            if (word.isEmpty()) continue;
            String candidate = line.length() == 0 ? word : line + " " + word;
            // Words join the current line while the joined text fits maxW.
            if (tr.method_1727(candidate) <= maxW) {
                line.setLength(0);
                line.append(candidate);
                continue;
            }
            // doesn't fit on the current line. flush it first.
            if (line.length() > 0) {
                out.add(line.toString());
                line.setLength(0);
            }
            // single word, take the next line alone or hard wrap if over long.
            if (tr.method_1727(word) <= maxW) {
                // A word that fits on its own starts a new line.
                line.append(word);
            } else {
                // A word wider than maxW is broken by characters; the last piece stays on the
                // current line so later words can follow it.
                StringBuilder cur = new StringBuilder();
                for (int i = 0; i < word.length(); i++) {
                    // The cur.length() > 0 check puts at least one character on each piece, even
                    // if that character alone is wider than maxW.
                    if (cur.length() > 0 && tr.method_1727(cur.toString() + word.charAt(i)) > maxW) {
                        out.add(cur.toString());
                        cur.setLength(0);
                    }
                    cur.append(word.charAt(i));
                }
                line.append(cur);
            }
        }
        // The last line is added even when empty.
        out.add(line.toString());
        return out;
    }

    // A number for on screen display, "15" not "15.0".
    private static String num(double v) {
        // Whole values print without decimals, so 15.0 shows as "15". Others use two places, so
        // 0.5 shows as "0.50".
        return v == Math.rint(v) ? String.valueOf((int) v) : String.format("%.2f", v);
    }

    // Registers a control with no clip bounds.
    private void add(int x, int y, int w, int h, String tip, Action a) {
        // Integer.MIN_VALUE and MAX_VALUE make the clip test in method_25402 pass for any y.
        add(x, y, w, h, Integer.MIN_VALUE, Integer.MAX_VALUE, tip, a);
    }

    /**
     * Records a clickable rectangle for the next click; the clip band keeps scrolled-away rows
     * from answering clicks.
     */
    private void add(int x, int y, int w, int h, int clipTop, int clipBot, String tip, Action a) {
        hits.add(new Hit(x, y, w, h, clipTop, clipBot, tip, a));
    }

    /**
     * Registers a wheel target; later registrations win where zones overlap.
     */
    private void zone(int x, int y, int w, int h, int pane) {
        zones.add(new Zone(x, y, w, h, pane));
    }

    private void clampScroll(int pane) {
        // Keeps the offset between -maxScroll and 0; a positive value would push content below its
        // top.
        scroll[pane] = Math.max(-maxScroll[pane], Math.min(0, scroll[pane]));
    }

    /**
     * Draws a labelled button and registers its click. Disabled buttons never hover and add no
     * hit, so clicks on them fall through to whatever lies under them.
     */
    private void button(class_332 ctx, class_327 tr, int x, int y, int w, int h, String label,
                        boolean primary, boolean enabled, int mx, int my, String tip, Action a) {
        boolean hov = enabled && in(mx, my, x, y, w, h);
        // The accent alpha rises from 175 to 225 on hover for primary buttons; secondary buttons
        // switch to BTN_HOVER.
        int bg = !enabled ? new Color(28, 28, 38, 220).getRGB()
                : primary ? withAlpha(ac(), hov ? 225 : 175)
                : hov ? BTN_HOVER : BTN_BG;
        // The press transform wraps the fill, border and label, so all three move together.
        maybePress(ctx, x, y, w, h);
        roundRect(ctx, x, y, x + w, y + h, c(bg));
        // Primary gets a solid accent border, secondary the faint line.
        roundBorder(ctx, x, y, x + w, y + h, c(primary && enabled ? withAlpha(ac(), 255) : LINE));
        // Enabled primary buttons use dark text on the accent fill; others use light or faint
        // text.
        int fg = !enabled ? TXT_FAINT : primary ? 0xFF0E0E16 : TXT_MAIN;
        ctx.method_25303(tr, label, x + (w - tr.method_1727(label)) / 2, y + (h - 8) / 2, ct(fg));
        maybePressEnd(ctx);
        // Tooltips come only from hovered enabled buttons; a later hovered control in the same
        // frame overwrites hoverTip.
        if (hov && tip != null) hoverTip = tip;
        if (enabled) add(x, y, w, h, tip, a);
    }

    // A compact button, danger ones tint red.
    private void smallButton(class_332 ctx, class_327 tr, int x, int y, int w, int h, String label,
                             boolean danger, int mx, int my, int clipTop, int clipBot, Action a) {
        // Hover uses the list's clip band, so half-hidden rows only react in their visible part.
        boolean hov = hit(mx, my, x, y, w, h, clipTop, clipBot);
        maybePress(ctx, x, y, w, h);
        roundRect(ctx, x, y, x + w, y + h,
                c(hov ? (danger ? new Color(92, 38, 44, 255).getRGB() : BTN_HOVER) : BTN_BG));
        // Danger buttons show red tones both hovered and at rest.
        int fg = danger ? (hov ? TXT_BAD : new Color(184, 116, 116, 255).getRGB())
                : (hov ? TXT_MAIN : TXT_DIM);
        ctx.method_25303(tr, label, x + (w - tr.method_1727(label)) / 2, y + (h - 8) / 2, ct(fg));
        maybePressEnd(ctx);
        // Small buttons carry no tooltip text in their hit.
        add(x, y, w, h, clipTop, clipBot, null, a);
    }

    // A pending attachment chip, right aligned at `right`, with an x to remove it. Returns the space left of it.
    private int drawAttachChip(class_332 ctx, class_327 tr, int right, int y, String kind, String label,
                               int mx, int my, Runnable onRemove) {
        // Width is 28 pixels of kind text, the label width and 14 for the remove mark, capped at
        // 150. A 60-pixel label gives 102.
        int chipW = Math.min(150, 28 + tr.method_1727(label) + 14);
        int chipX = right - chipW;
        roundRect(ctx, chipX, y, chipX + chipW, y + 20, c(withAlpha(ac(), 60)));
        roundBorder(ctx, chipX, y, chipX + chipW, y + 20, c(withAlpha(ac(), 180)));
        // The label is squeezed into chipW - 44 after the kind word.
        ctx.method_25303(tr, kind + " " + fit(tr, label, chipW - 44), chipX + 6, y + 6, ct(TXT_MAIN));
        int xx = chipX + chipW - 16;
        // The remove mark's hit box is the chip's last 16 pixels.
        boolean xh = in(mx, my, xx, y, 16, 20);
        ctx.method_25303(tr, "x", xx + 5, y + 6, ct(xh ? TXT_BAD : TXT_DIM));
        add(xx, y, 16, 20, "Remove attachment", b -> onRemove.run());
        // The return value leaves a 6-pixel gap, so the next chip or the input field ends left of
        // this chip.
        return chipX - 6;
    }

    // A single line text field that shows the tail of its content.
    private void input(class_332 ctx, class_327 tr, int x, int y, int w, int h, String id,
                       String hint, StringBuilder buf, int mx, int my) {
        // A field is focused when activeInput equals its id; the caller's StringBuilder is drawn
        // and edited by reference.
        boolean focused = activeInput.equals(id);
        boolean hov = in(mx, my, x, y, w, h);
        roundRect(ctx, x, y, x + w, y + h, c(focused ? FIELD_FOCUS : FIELD_BG));
        roundBorder(ctx, x, y, x + w, y + h, c(focused ? withAlpha(ac(), 210) : withAlpha(0xFFFFFFFF, hov ? 45 : 22)));
        boolean empty = buf.length() == 0;
        // The empty hint and long contents both keep their tail visible in w - 14 pixels.
        String shown = fitEnd(tr, empty ? hint : buf.toString(), w - 14);
        ctx.method_25303(tr, shown, x + 6, y + (h - 8) / 2, ct(empty ? TXT_FAINT : TXT_MAIN));
        // A caret at the end while focused, blinking so it reads as live.
        if (focused && (System.currentTimeMillis() % 1000L) < 520L) {
            // The caret follows the drawn text: after the visible tail, or right at the left
            // padding when the field is empty.
            int cxp = x + 6 + tr.method_1727(empty ? "" : shown) + 1;
            ctx.method_25294(cxp, y + 4, cxp + 1, y + h - 4, c(ac()));
        }
        // Clicking sets focus. method_25402 clears activeInput before dispatch, so this handler is
        // what keeps the clicked field focused.
        add(x, y, w, h, null, b -> activeInput = id);
    }

    private void tabChip(class_332 ctx, class_327 tr, int x, int y, String label,
                         boolean active, int mx, int my, Action a) {
        // Fill and border use the accent colour while active, with a hover shade for inactive
        // chips.
        boolean hov = in(mx, my, x, y, TAB_W, TAB_H);
        maybePress(ctx, x, y, TAB_W, TAB_H);
        roundRect(ctx, x, y, x + TAB_W, y + TAB_H, c(active ? withAlpha(ac(), 60) : hov ? ROW_HOVER : CARD_BG));
        roundBorder(ctx, x, y, x + TAB_W, y + TAB_H, c(active ? withAlpha(ac(), 235) : LINE));
        ctx.method_25303(tr, label, x + (TAB_W - tr.method_1727(label)) / 2, y + 6,
                ct(active ? TXT_MAIN : TXT_DIM));
        maybePressEnd(ctx);
        add(x, y, TAB_W, TAB_H, null, a);
    }


    // Rendering.

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        // A pending detach hands the closing animation to CloseOverlay and leaves the screen
        // before anything is drawn.
        if (detachOnClose) {
            detachOnClose = false;
            CloseOverlay.begin(this, animator);
            field_22787.method_1507(null);
            return;
        }
        // Once the close animation has finished, the parent screen takes over through finishClose.
        if (animator.isClosing() && animator.isDone()) {
            finishClose();
            return;
        }
        // Hits, zones and tooltips from the previous frame are discarded so they can be rebuilt
        // from what this frame draws.
        hits.clear();
        zones.clear();
        hoverTip = null;
        hoverTipSub = null;
        // Read once per frame so every fill in the frame uses the same opacity.
        uiFactor = uiOpacity();
        // Safety net for a release that landed outside the window.
        if (dragSetting != null && field_22787 != null
                && GLFW.glfwGetMouseButton(field_22787.method_22683().method_4490(),
                GLFW.GLFW_MOUSE_BUTTON_LEFT) == GLFW.GLFW_RELEASE) {
            // A left button that is already up while a slider drag is live ends the drag and snaps
            // the value, as a release inside the window would.
            endDrag();
        }

        class_327 tr = field_22793;

        // Layout, dims are fixed logical pixels the gui scale takes care of.
        panelX = (field_22789 - PANEL_W) / 2;
        // Example on a 640×360 window: panelX = (640 - 470) / 2 = 85 and panelY = max(32, 51 + 8)
        // = 59. The 32 floor leaves room for the tab strip on small windows.
        panelY = Math.max(32, (field_22790 - PANEL_H) / 2 + 8);
        pivotX = panelX + PANEL_W / 2f;
        pivotY = panelY + PANEL_H / 2f;
        tabStripY = panelY - TAB_H - TAB_GAP;
        railX = panelX + PAD;
        railY = panelY + PAD;
        bottomY = panelY + PANEL_H - PAD - BOT_H;
        railBot = bottomY - 6;
        cx = railX + RAIL_W + 6;
        cw = panelX + PANEL_W - PAD - cx;
        titleY = panelY + PAD;
        bodyY = titleY + TITLE_H + 6;
        bodyBot = railBot;
        rightX = panelX + PAD + PROFILE_W + PAD;
        rightW = panelX + PANEL_W - PAD - rightX;

        // Disconnected banner, social still renders against the cache but sends
        // hold in the outbox, so say so rather than letting a send vanish.
        boolean connected = ServerBridge.isConnected();
        // -1 means no banner. When disconnected, the body is shifted down 18 pixels to make room.
        int bannerY = -1;
        if (!connected) {
            bannerY = bodyY;
            bodyY += 18;
        }

        // No hover during the open animation, a scaling cursor would register a phantom hover.
        boolean live = animator.isDone();
        // While the open or close animation runs, the cursor is moved far off screen so nothing
        // shows hover.
        int hx = live ? mouseX : -9999, hy = live ? mouseY : -9999;

        // Clean mode uses the ClickGUI mainopacity alpha, capped at 255, over a near-black colour.
        // Otherwise the backdrop is a fixed 0xAA-alpha dark tint.
        int bg = isClean() ? (Math.min(255, getAlpha("mainopacity", 40)) << 24) | 0x08080e : 0xAA05050A;
        // The backdrop fades with the animator and the Social opacity, but it is drawn without
        // c(), so it ignores per-section frames.
        int bgA = (int) (((bg >>> 24) & 0xFF) * animator.fade() * uiFactor);
        ctx.method_25294(0, 0, field_22789, field_22790, (bg & 0x00FFFFFF) | (bgA << 24));

        // The tabs ride above the panel.
        for (int i = 0; i < TABS.length; i++) {
            // A copy of i for the lambda, so each chip's click switches to its own tab.
            int idx = i;
            int tx = panelX + 2 + i * 100;
            pushStep(ctx, G_SHELL, S_SHELL, i, tx + TAB_W / 2f, tabStripY);
            tabChip(ctx, tr, tx, tabStripY, TABS[i], tab == i, hx, hy, b -> switchTab(idx));
            pop(ctx);
        }

        // A soft shadow behind the panel.
        pushStep(ctx, G_SHELL, S_SHELL, -1, pivotX, pivotY);
        // Five one-pixel rings fading outwards: i = 5 has alpha 6 and i = 1 has alpha 22, so the
        // shadow darkens towards the edge.
        for (int i = 5; i >= 1; i--) {
            ctx.method_25294(panelX - i, panelY - i, panelX + PANEL_W + i, panelY + PANEL_H + i,
                    c((Math.max(0, 26 - i * 4) << 24)));
        }
        roundRect(ctx, panelX, panelY, panelX + PANEL_W, panelY + PANEL_H, c(panelTint(PANEL_BG)));
        roundBorder(ctx, panelX, panelY, panelX + PANEL_W, panelY + PANEL_H, c(withAlpha(ac(), 90)));
        pop(ctx);

        // Without a running SocialManager only the tabs, the shell and this message are drawn.
        // Later code calls sm() unguarded, so it must not run.
        if (sm() == null) {
            emptyState(ctx, tr, panelX, panelY, PANEL_W, PANEL_H,
                    "Social is unavailable", "The social service has not started");
            return;
        }

        // Clear the micro animations once they have run out.
        long now = System.currentTimeMillis();
        // Finished micro animations go back to 0 so the idle checks below treat them as off.
        if (animDone(tabStart, fullDur())) tabStart = 0L;
        if (animDone(peerStart, microDur())) peerStart = 0L;
        if (animDone(headStart, microDur())) { headStart = 0L; headName = null; }
        if (animDone(indicatorStart, fullDur())) { indicatorStart = 0L; indicatorFrom = -1; }
        if (animDone(pressStart, microDur())) pressStart = 0L;
        boolean overlayOpen = settingsOpen || configOpen || colorOpen || capeOpen || plusOpen;
        // When an overlay's fade-out finishes, its flags are cleared. When a fade-in finishes,
        // only the timestamp is cleared and the overlay stays open.
        if (overlayOpen && animDone(overlayStart, fullDur())) {
            if (overlayDir < 0) finishOverlayClose();
            else overlayStart = 0L;
        }
        // Recomputed because finishOverlayClose may just have closed the overlay.
        overlayOpen = settingsOpen || configOpen || colorOpen || capeOpen || plusOpen;
        // The popup is removed when its fade-out ends; after a fade-in the popup stays and only
        // its timer stops.
        if (confirmConnect != null && modalStart != 0L && animDone(modalStart, microDur())) {
            if (modalDir < 0) {
                confirmConnect = null;
                modalStart = 0L;
            } else {
                modalStart = 0L;
            }
        }

        // The rail eases across a tab switch.
        boolean tabTrans = tabStart != 0L;
        // Only the rail animates on tab change, using microFrame with seed 7 around the panel
        // pivot over fullDur.
        if (tabTrans) beginTrans(ctx, microFrame(tabStart, fullDur(), false, 7, false), pivotX, pivotY);
        rail(ctx, tr, hx, hy);
        if (tabTrans) endTrans(ctx);
        // The title bar is drawn outside any micro transform so its buttons stay put during swaps.
        titlebar(ctx, tr, hx, hy);
        if (bannerY >= 0) {
            pushStep(ctx, G_CONTENT, S_CONTENT, -1, cx + cw / 2f, bannerY);
            roundRect(ctx, cx, bannerY, cx + cw, bannerY + 18, c(new Color(120, 40, 46, 235).getRGB()));
            roundBorder(ctx, cx, bannerY, cx + cw, bannerY + 18, c(withAlpha(TXT_BAD, 120)));
            // The queued count from ServerBridge chooses between the two banner texts.
            int pending = ServerBridge.pendingCount();
            String msg = pending > 0
                    ? "Not connected — " + pending + " message(s) queued"
                    : "Not connected — actions will queue until you reconnect";
            ctx.method_25303(tr, msg, cx + 8, bannerY + 5, ct(0xFFE8B4B4));
            pop(ctx);
        }
        // The underline under the active tab.
        drawTabIndicator(ctx, tr);

        // When opening, draw the new overlay and animate it in. When closing, draw the
        // base contents and animate the overlay out on top.
        boolean overlayClosing = overlayOpen && overlayDir < 0;
        // While an overlay closes, the normal body is drawn first and the reversed overlay on top,
        // so the body shows through as the overlay leaves.
        if (overlayOpen) {
            boolean oTrans = overlayStart != 0L;
            if (overlayClosing) {
                drawContentBranch(ctx, tr, hx, hy);
                if (oTrans) beginTrans(ctx, microFrame(overlayStart, fullDur(), true, 23, true),
                        cx + cw / 2f, (bodyY + bodyBot) / 2f);
                drawOverlayBranch(ctx, tr, hx, hy);
                if (oTrans) endTrans(ctx);
            } else {
                if (oTrans) beginTrans(ctx, microFrame(overlayStart, fullDur(), true, 23, false),
                        cx + cw / 2f, (bodyY + bodyBot) / 2f);
                drawOverlayBranch(ctx, tr, hx, hy);
                if (oTrans) endTrans(ctx);
            }
        } else if (peerStart != 0L) {
            beginTrans(ctx, microFrame(peerStart, microDur(), true, 31, false),
                    cx + cw / 2f, (bodyY + bodyBot) / 2f);
            drawContentBranch(ctx, tr, hx, hy);
            endTrans(ctx);
        } else {
            drawContentBranch(ctx, tr, hx, hy);
        }
        // Drawn after the body, so its controls sit later in hits and win any overlap.
        bottomStrip(ctx, tr, hx, hy);
        // The popup comes last so its full-screen scrim and buttons are on top of every other hit.
        if (confirmConnect != null) {
            boolean mTrans = modalStart != 0L;
            if (mTrans) beginTrans(ctx, microFrame(modalStart, microDur(), true, 41, modalDir < 0),
                    field_22789 / 2f, field_22790 / 2f);
            confirmOverlay(ctx, tr, hx, hy);
            if (mTrans) endTrans(ctx);
        }

        // Painted last, over everything, so the hovered control's tooltip is on top.
        if (live && hoverTip != null && confirmConnect == null) {
            renderTooltip(ctx, tr, mouseX, mouseY, hoverTip, hoverTipSub);
        }
    }

    // The open overlay, by priority.
    private void drawOverlayBranch(class_332 ctx, class_327 tr, int mx, int my) {
        // Only one overlay is drawn. Settings beats configs, colour and cape, and the plus overlay
        // is what is left when none of those four flags is set.
        if (settingsOpen) settingsOverlay(ctx, tr, mx, my);
        else if (configOpen) configOverlay(ctx, tr, mx, my);
        else if (colorOpen) colorOverlay(ctx, tr, mx, my);
        else if (capeOpen) capeOverlay(ctx, tr, mx, my);
        else plusOverlay(ctx, tr, mx, my);
    }

    private void drawContentBranch(class_332 ctx, class_327 tr, int mx, int my) {
        // Tab 0 draws the friends body; any other tab value draws the party body.
        if (tab == 0) socialBody(ctx, tr, mx, my);
        else partyBody(ctx, tr, mx, my);
    }

    /**
     * The underline eases from the old chip to the new one with outQuad over fullDur; chips are
     * 100 pixels apart, so it covers 100 pixels per tab.
     */
    private void drawTabIndicator(class_332 ctx, class_327 tr) {
        int activeX = panelX + 2 + tab * 100;
        float bx = activeX;
        if (indicatorStart != 0L && indicatorFrom >= 0) {
            float p = clamp01((float) (System.currentTimeMillis() - indicatorStart)
                    / Math.max(1L, fullDur()));
            float e = GuiAnimator.Ease.outQuad(p);
            int fx = panelX + 2 + indicatorFrom * 100;
            int tx = panelX + 2 + indicatorTo * 100;
            bx = fx + (tx - fx) * e;
        }
        int by = tabStripY + TAB_H + 2;
        // Index TABS.length makes the underline animate after the last tab chip.
        pushStep(ctx, G_SHELL, S_SHELL, TABS.length, bx + TAB_W / 2f, by);
        roundRect(ctx, Math.round(bx), by, Math.round(bx) + TAB_W, by + 3, c(withAlpha(ac(), 235)));
        pop(ctx);
    }

    /**
     * Switching tabs closes any overlay at once, without the fade. It also clears focus, the typed
     * message and both list scrolls, and re-pins the log.
     */
    private void switchTab(int idx) {
        if (idx == tab) return;
        tabDir = idx > tab ? 1 : -1;
        tabStart = System.currentTimeMillis();
        indicatorFrom = tab;
        indicatorTo = idx;
        indicatorStart = System.currentTimeMillis();
        tab = idx;
        activeInput = "";
        plusOpen = configOpen = settingsOpen = false;
        colorOpen = false;
        capeOpen = false;
        overlayStart = 0L;
        msgInput.setLength(0);
        scroll[1] = 0;
        scroll[0] = 0;
        logPinned = true;
    }

    // Names for the current tab: friends sorted by name, or the party members.
    private List<String> railNames() {
        // Friends are sorted by lowercased name. Party members come from partyMembers, which sorts
        // ignoring case.
        List<String> out = new ArrayList<>();
        if (tab == 0) {
            List<SocialManager.Friend> friendList = new ArrayList<>(sm().getFriends());
            friendList.sort(Comparator.comparing(f -> f.name.toLowerCase()));
            for (SocialManager.Friend f : friendList) out.add(f.name);
        } else {
            for (SocialManager.Member m : partyMembers()) out.add(m.name);
        }
        return out;
    }

    // Online or not.
    private boolean isOnline(String name) {
        // Only friends can show as online; anyone else reports false.
        SocialManager.Friend f = sm().getFriend(name);
        return f != null && f.online;
    }

    // rail, the people column. Clicking a head opens a conversation, the "+" beneath it manages friends.
    private void rail(class_332 ctx, class_327 tr, int mx, int my) {
        // The rail card is drawn with the section's own step before the heads, which stagger on
        // top of it.
        pushStep(ctx, G_RAIL, S_RAIL, -1, railX + RAIL_W / 2f, (railY + railBot) / 2f);
        roundRect(ctx, railX, railY, railX + RAIL_W, railBot, c(CARD_BG));
        roundBorder(ctx, railX, railY, railX + RAIL_W, railBot, c(LINE));
        pop(ctx);

        // The "+" button takes the bottom 18 pixels plus 6 of margin. With the default layout the
        // head list is panelY + 18 to panelY + 170, 152 pixels tall.
        int plusY = railBot - 6 - 18;
        int listTop = railY + 10;
        int listBot = plusY - 6;
        int clipTop = railY + 2;
        // friends sorted by name, or the party members
        List<String> names = railNames();
        // Friend lookup by exact name; a name not found here, for example a party member who is
        // not a friend, gets its uuid from uuidFor.
        Map<String, SocialManager.Friend> friends = new HashMap<>();
        for (SocialManager.Friend f : sm().getFriends()) friends.put(f.name, f);
        // Example: six names at 36 pixels each is 216, so the 152-pixel column can scroll by 64.
        int contentH = names.size() * HEAD_STEP;
        maxScroll[0] = Math.max(0, contentH - (listBot - listTop));
        clampScroll(0);
        zone(railX, listTop, RAIL_W, listBot - listTop, 0);

        // The clip starts at railY + 2, above listTop, so the highlight drawn 3 pixels outside the
        // top head is not cut off.
        beginClip(ctx, S_RAIL, railX + 1, clipTop, railX + RAIL_W - 1, listBot);
        int y = listTop + scroll[0];
        int i = 0;
        for (String name : names) {
            // Heads are culled against the clip, not listTop, so one partly above the list is
            // still drawn.
            if (y + HEAD >= clipTop && y <= listBot) {
                pushStep(ctx, G_ROW, S_RAIL, i, railX + RAIL_W / 2f, y);
                SocialManager.Friend friend = friends.get(name);
                drawRailHead(ctx, tr, name, friend != null ? friend.uuid : uuidFor(name),
                        friend != null && friend.online, railX + (RAIL_W - HEAD) / 2, y, mx, my, clipTop, listBot);
                pop(ctx);
                i++;
            }
            y += HEAD_STEP;
        }
        ctx.method_44380();

        // Anchored below the scrolling column so it stays reachable.
        pushStep(ctx, G_RAIL, S_RAIL, 20, railX + RAIL_W / 2f, plusY);
        // Stagger index 20 places the button after any plausible number of heads. It toggles the
        // plus overlay with the fade animation either way.
        button(ctx, tr, railX + (RAIL_W - HEAD) / 2, plusY, HEAD, 18, "+", false, true, mx, my,
                tab == 0 ? "Manage friends" : "Invite a player",
                b -> {
                    // A second click closes the overlay with animation. Either way configs and
                    // settings are switched off and focus cleared.
                    if (plusOpen) closeOverlays();
                    else {
                        openOverlay();
                        plusOpen = true;
                    }
                    configOpen = settingsOpen = false;
                    activeInput = "";
                });
        pop(ctx);
    }

    // One rail head, with its presence dot, unread badge and kick.
    private void drawRailHead(class_332 ctx, class_327 tr, String name, String uuid, boolean friendOnline,
                              int x, int y, int mx, int my, int clipTop, int clipBot) {
        // Selection only exists on the friends tab, and the hover box is 2 pixels larger than the
        // head on every side.
        boolean selected = tab == 0 && name.equals(selectedPeer);
        boolean hov = hit(mx, my, x - 2, y - 2, HEAD + 4, HEAD + 4, clipTop, clipBot);
        if (selected) roundRect(ctx, x - 3, y - 3, x + HEAD + 3, y + HEAD + 3, c(withAlpha(ac(), 210)));
        else if (hov) roundRect(ctx, x - 2, y - 2, x + HEAD + 2, y + HEAD + 2, c(withAlpha(0xFFFFFFFF, 46)));
        // The newly selected head pulses.
        boolean pulse = selected && headStart != 0L && name.equals(headName);
        // Only the head just selected pulses, around its own centre, for microDur.
        if (pulse) beginTrans(ctx, microFrame(headStart, microDur(), true, 13, false), x + HEAD / 2f, y + HEAD / 2f);
        head(ctx, tr, name, x, y, HEAD);
        if (pulse) endTrans(ctx);
        // Green dot when online, grey when offline.
        boolean online = tab == 0 ? friendOnline : true;
        // Party members always show green here; friends show their presence.
        dot(ctx, x + HEAD - 5, y + HEAD - 5, c(online ? TXT_GOOD : TXT_FAINT));
        // unread messages in the top right corner, clamped to "9+".
        int unread = tab == 0 ? sm().getUnread(name) : 0;
        // Counts above nine show as "9+". The badge hangs 3 pixels above the head's top-right
        // corner.
        if (unread > 0) {
            String s = unread > 9 ? "9+" : String.valueOf(unread);
            badge(ctx, tr, x + HEAD - badgeW(tr, s) + 2, y - 3, s, withAlpha(ac(), 235), 0xFF0E0E16);
        }

        // The party leader can right-click another member to kick them.
        boolean canKick = tab == 1 && partyLeader() && !name.equalsIgnoreCase(ownName());
        // Offline friends get a suffix, and the uuid becomes the tooltip's second line when known.
        if (hov) {
            hoverTip = online ? name : name + "  (offline)";
            hoverTipSub = uuid.isEmpty() ? null : uuid;
        }
        if (hov && canKick) hoverTip = hoverTip + "  -  right-click to kick";
        // On the friends tab either mouse button opens the conversation. On the party tab only a
        // right-click from the leader on someone else kicks them.
        add(x - 2, y - 2, HEAD + 4, HEAD + 4, clipTop, clipBot, null, b -> {
            if (tab == 0) selectPeer(name);
            else if (b == 1 && canKick) partyKick(name);
        });
    }

    // titlebar: name, settings button and close. Overlays show their own title and a Back button.
    private void titlebar(class_332 ctx, class_327 tr, int mx, int my) {
        // Overlay titles take priority over the peer or party name.
        String title;
        if (settingsOpen) title = "Settings";
        else if (configOpen) title = "Configs";
        else if (capeOpen) title = "Capes";
        else if (colorOpen) title = "Your colour";
        else if (plusOpen) title = tab == 0 ? "Manage friends" : "Invite a player";
        else title = tab == 0 ? (selectedPeer == null ? "Social" : selectedPeer) : partyName();

        pushStep(ctx, G_CONTENT, S_CONTENT, -1, cx + cw / 2f, titleY);
        roundRect(ctx, cx, titleY, cx + cw, titleY + TITLE_H, c(CARD_BG));
        roundBorder(ctx, cx, titleY, cx + cw, titleY + TITLE_H, c(LINE));
        int tx = cx + 8;
        // The presence dot shows for an open conversation unless plus, config or settings is up.
        if (tab == 0 && selectedPeer != null && !plusOpen && !configOpen && !settingsOpen) {
            boolean on = isOnline(selectedPeer);
            dot(ctx, tx, titleY + 9, c(on ? TXT_GOOD : TXT_FAINT));
            tx += 9;
        }
        // Leave room for the buttons on the right.
        boolean overlay = plusOpen || configOpen || settingsOpen || colorOpen || capeOpen;
        // Leave or Disband only shows for the party tab with a party and no overlay; it costs 60
        // more pixels of title width.
        boolean partyAction = !overlay && tab == 1 && inParty();

        // the peer's server and a join link follow the name, join turns green on hover.
        int maxW = partyAction ? cw - 150 : cw - 90;
        String peerServer = "";
        // A server is shown only when the setting allows it and the friend is online on a real
        // server, not "singleplayer" or empty.
        if (!overlay && tab == 0 && selectedPeer != null && showServerInfo()) {
            SocialManager.Friend f = sm().getFriend(selectedPeer);
            if (f != null && f.online && f.server != null && !f.server.isEmpty()
                    && !"singleplayer".equalsIgnoreCase(f.server)) peerServer = f.server;
        }
        // The name is followed by " - server - " and a "join" link.
        String sep = peerServer.isEmpty() ? "" : " - " + peerServer + " - ";
        int joinW = peerServer.isEmpty() ? 0 : tr.method_1727("join");
        // Only with a server shown is the title truncated to leave room for the separator and the
        // link, with at least 20 pixels for the name.
        String namePart = peerServer.isEmpty() ? title
                : fit(tr, title, Math.max(20, maxW - tr.method_1727(sep) - joinW - 4));
        ctx.method_25303(tr, namePart + sep, tx, titleY + 7, ct(TXT_MAIN));
        if (!peerServer.isEmpty()) {
            String server = peerServer;
            // The link's x is the sum of the drawn widths, so its hit box lines up with the text.
            int jx = tx + tr.method_1727(namePart) + tr.method_1727(sep);
            boolean jh = in(mx, my, jx, titleY + 2, joinW, 14);
            ctx.method_25303(tr, "join", jx, titleY + 7,
                    ct(jh ? TXT_GOOD : TXT_DIM));
            if (jh) hoverTip = "Join " + server + "  -  right-click to copy";
            // Right-click copies the address; any other button asks to connect through the confirm
            // popup.
            add(jx, titleY + 2, joinW, 14, "Join " + server,
                    b -> {
                        if (b == 1) copyToClipboard(server);
                        else requestConnect(server);
                    });
        }
        // Any overlay shows Back, which fades the overlay out.
        if (overlay) {
            smallButton(ctx, tr, cx + cw - 58, titleY + 4, 34, 14, "Back", false, mx, my,
                    Integer.MIN_VALUE, Integer.MAX_VALUE, b -> closeOverlays());
        } else {
            // Party actions shift left so the settings button never moves.
            if (partyAction) {
                // A leader's button is red and disbands; a member's button leaves.
                boolean leader = partyLeader();
                smallButton(ctx, tr, cx + cw - 138, titleY + 4, 58, 14,
                        leader ? "Disband" : "Leave", leader, mx, my,
                        Integer.MIN_VALUE, Integer.MAX_VALUE,
                        b -> {
                            if (leader) partyDisband();
                            else partyLeave();
                        });
            }
            // Settings opens its overlay with the fade animation.
            smallButton(ctx, tr, cx + cw - 76, titleY + 4, 52, 14, "Settings", false, mx, my,
                    Integer.MIN_VALUE, Integer.MAX_VALUE, b -> {
                        openOverlay();
                        settingsOpen = true;
                        activeInput = "";
                    });
        }
        // The close box sits 20 pixels from the title's right edge and closes the screen through
        // method_25419.
        int bx = cx + cw - 20;
        boolean hov = in(mx, my, bx, titleY + 4, 14, 14);
        if (hov) roundRect(ctx, bx, titleY + 4, bx + 14, titleY + 18, c(new Color(186, 60, 70, 220).getRGB()));
        ctx.method_25303(tr, "X", bx + (14 - tr.method_1727("X")) / 2, titleY + 7, ct(hov ? 0xFFFFFFFF : TXT_DIM));
        add(bx, titleY + 4, 14, 14, "Close", b -> method_25419());
        pop(ctx);
    }

    // Starts an overlay's open animation.
    private void openOverlay() {
        // Callers set their overlay flag right after this; the flags themselves decide which
        // overlay is drawn.
        overlayStart = System.currentTimeMillis();
        overlayDir = 1;
    }

    // Animate the open overlay out, the real teardown lands when it expires.
    private void closeOverlays() {
        // With an overlay open, this starts the fade-out and leaves the flags set until render
        // calls finishOverlayClose. With none open, it just stops any overlay timer.
        if (settingsOpen || configOpen || colorOpen || capeOpen || plusOpen) {
            overlayStart = System.currentTimeMillis();
            overlayDir = -1;
        } else {
            overlayStart = 0L;
        }
        // Focus and the overlay scroll are reset at once, not after the fade.
        activeInput = "";
        scroll[2] = 0;
    }

    // Actual overlay flags clear here
    private void finishOverlayClose() {
        // Clears every overlay flag together, so no overlay is left open when the next one starts.
        settingsOpen = configOpen = colorOpen = capeOpen = plusOpen = false;
        overlayStart = 0L;
    }

    private void bodyCard(class_332 ctx) {
        // Background card for the body and every overlay, staggered as content row 0.
        pushStep(ctx, G_CONTENT, S_CONTENT, 0, cx + cw / 2f, (bodyY + bodyBot) / 2f);
        roundRect(ctx, cx, bodyY, cx + cw, bodyBot, c(CARD_BG));
        roundBorder(ctx, cx, bodyY, cx + cw, bodyBot, c(LINE));
        pop(ctx);
    }

    /**
     * Opening a conversation also asks the store for its history and marks it read. It clears the
     * typed text, re-pins the log and fades out any overlay.
     */
    private void selectPeer(String name) {
        selectedPeer = name;
        peerStart = System.currentTimeMillis();
        headStart = System.currentTimeMillis();
        headName = name;
        sm().requestHistory(name); // asks the store to pull the chat history
        sm().markRead(name);
        msgInput.setLength(0);
        scroll[1] = 0;
        logPinned = true;
        closeOverlays();
    }

    // Social body: the open conversation, else incoming friend requests, else an empty state.
    private void socialBody(class_332 ctx, class_327 tr, int mx, int my) {
        // An open conversation takes priority over incoming friend requests.
        bodyCard(ctx);
        if (selectedPeer != null) {
            drawLog(ctx, tr, sm().getChat(selectedPeer), selectedPeer, false,
                    cx + 4, bodyY + 4, cw - 8, bodyBot - 4, mx, my);
            return;
        }
        List<String> requests = new ArrayList<>();
        // Requests are copied into a list so the rows work from a snapshot.
        for (String n : sm().getPendingIn()) requests.add(n);
        if (requests.isEmpty()) {
            emptyState(ctx, tr, cx, bodyY, cw, bodyBot - bodyY,
                    "No conversation open", "Click a head on the left, or + to add a friend");
            return;
        }
        drawRequestRows(ctx, tr, requests, mx, my);
    }

    // Friend request rows with Accept and Deny
    private void drawRequestRows(class_332 ctx, class_327 tr, List<String> requests, int mx, int my) {
        // Friend requests share pane 1 with the message log, so they use the same scroll slot.
        int listTop = bodyY + 4;
        int listBot = bodyBot - 4;
        // Each row uses ROW_H plus 4 pixels of gap.
        int contentH = requests.size() * (ROW_H + 4);
        maxScroll[1] = Math.max(0, contentH - (listBot - listTop));
        clampScroll(1);
        zone(cx, listTop, cw, listBot - listTop, 1);
        beginClip(ctx, S_CONTENT, cx + 2, listTop, cx + cw - 2, listBot);
        int y = listTop + scroll[1];
        int i = 0;
        for (String from : requests) {
            // Rows outside listTop..listBot are skipped but still advance y.
            if (y + ROW_H >= listTop && y <= listBot) {
                pushStep(ctx, G_ROW, S_CONTENT, i, cx + cw / 2f, y);
                boolean hov = hit(mx, my, cx + 4, y, cw - 8, ROW_H, listTop, listBot);
                roundRect(ctx, cx + 4, y, cx + cw - 4, y + ROW_H, c(hov ? ROW_HOVER : ROW_BG));
                roundBorder(ctx, cx + 4, y, cx + cw - 4, y + ROW_H, c(LINE));
                String label = "Friend request from " + from;
                ctx.method_25303(tr, fit(tr, label, cw - 110), cx + 10, y + 7, ct(TXT_MAIN));
                smallButton(ctx, tr, cx + cw - 96, y + 4, 44, 14, "Accept", false, mx, my,
                        listTop, listBot, b -> sm().respondFriend(from, true));
                smallButton(ctx, tr, cx + cw - 48, y + 4, 40, 14, "Deny", true, mx, my,
                        listTop, listBot, b -> sm().respondFriend(from, false));
                pop(ctx);
                i++;
            }
            y += ROW_H + 4;
        }
        ctx.method_44380();
        scrollbar(ctx, cx + cw - 3, listTop, listBot, contentH, scroll[1]);
    }

    // Party body: the party chat, or each pending invite with a Join and a Deny.
    private void partyBody(class_332 ctx, class_327 tr, int mx, int my) {
        // Being in a party shows the party chat. Otherwise pending invites are shown as rows, or
        // an empty state when there are none.
        bodyCard(ctx);
        if (inParty()) {
            drawLog(ctx, tr, partyChat(), null, true, cx + 4, bodyY + 4, cw - 8, bodyBot - 4, mx, my);
            return;
        }
        List<String> invites = partyInvites();
        if (invites.isEmpty()) {
            emptyState(ctx, tr, cx, bodyY, cw, bodyBot - bodyY,
                    "You are not in a party", "Create one below, or wait for an invite");
            return;
        }
        int listTop = bodyY + 4;
        int listBot = bodyBot - 4;
        int contentH = invites.size() * (ROW_H + 4);
        maxScroll[1] = Math.max(0, contentH - (listBot - listTop));
        clampScroll(1);
        zone(cx, listTop, cw, listBot - listTop, 1);
        beginClip(ctx, S_CONTENT, cx + 2, listTop, cx + cw - 2, listBot);
        int y = listTop + scroll[1];
        int i = 0;
        for (String from : invites) {
            if (y + ROW_H >= listTop && y <= listBot) {
                pushStep(ctx, G_ROW, S_CONTENT, i, cx + cw / 2f, y);
                boolean hov = hit(mx, my, cx + 4, y, cw - 8, ROW_H, listTop, listBot);
                roundRect(ctx, cx + 4, y, cx + cw - 4, y + ROW_H, c(hov ? ROW_HOVER : ROW_BG));
                roundBorder(ctx, cx + 4, y, cx + cw - 4, y + ROW_H, c(LINE));
                String label = "Party Invite from " + from;
                ctx.method_25303(tr, fit(tr, label, cw - 110), cx + 10, y + 7, ct(TXT_MAIN));
                smallButton(ctx, tr, cx + cw - 96, y + 4, 44, 14, "Join", false, mx, my,
                        listTop, listBot, b -> partyAccept(from));
                smallButton(ctx, tr, cx + cw - 48, y + 4, 40, 14, "Deny", true, mx, my,
                        listTop, listBot, b -> partyDecline(from));
                pop(ctx);
                i++;
            }
            y += ROW_H + 4;
        }
        ctx.method_44380();
        scrollbar(ctx, cx + cw - 3, listTop, listBot, contentH, scroll[1]);
    }

    /**
     * Measured once per frame. h covers the sender line (10), the text lines and the attachment
     * rows. w is the box width including its 12-pixel padding.
     */
    private record Bubble(boolean own, String who, boolean showWho, List<String> lines, int w, int h,
                          String configName, String configContent, String capeName, String capeData, long msgId,
                          boolean party, String serverAddress) {
    }

    // measures a width and the stacked height of every message once for the scroller, then drawn once by drawLog.
    private List<Bubble> buildBubbles(class_327 tr, List<SocialManager.Message> log, int maxW, boolean party) {
        // Null logs give an empty list.
        List<Bubble> out = new ArrayList<>();
        if (log == null) return out;
        String prev = null;
        String own = SocialManager.ownName();
        for (SocialManager.Message m : log) {
            // Your own messages are recognised by sender name, ignoring case, and labelled "you".
            boolean mine = m.from != null && own != null && m.from.equalsIgnoreCase(own);
            String who = mine ? "you" : (m.from == null ? "?" : m.from);
            // A sender line is drawn only where the sender changes, so consecutive messages from
            // one person stack under one name.
            boolean showWho = !who.equals(prev); // draws the name over the first bubble of a run
            prev = who;
            // 12 pixels of the width are kept for padding, 6 on each side.
            List<String> lines = wrap(tr, m.text, maxW - 12);
            int bw = 0;
            for (String l : lines) bw = Math.max(bw, tr.method_1727(l));
            String cfgName = m.configName;
            String cpName = m.capeName;
            String svAddr = m.serverAddress;
            // Attachments widen the bubble so their chip fits: a config or cape needs its name
            // plus 108, a server address plus 100.
            if (cfgName != null) bw = Math.max(bw, tr.method_1727(cfgName) + 108);
            if (cpName != null) bw = Math.max(bw, tr.method_1727(cpName) + 108);
            if (svAddr != null) bw = Math.max(bw, tr.method_1727(svAddr) + 100);
            // Each config or cape adds an 18-pixel row and a server card adds 32. Example: two
            // lines, a sender line and a config give 2*11 + 7 + 10 + 18 = 57.
            int extra = (cfgName != null ? 18 : 0) + (cpName != null ? 18 : 0) + (svAddr != null ? 32 : 0);
            // Width is capped at maxW, so long names in attachments are truncated by fit later.
            out.add(new Bubble(mine, who, showWho, lines, Math.min(maxW, bw + 12),
                    lines.size() * LINE_H + 7 + (showWho ? 10 : 0) + extra, cfgName,
                    m.configContent, cpName, m.capeData, m.id, party, svAddr));
        }
        return out;
    }

    // renders one message as a chat bubble: sender, text with emotes, then any attachments
    private void drawBubble(class_332 ctx, class_327 tr, Bubble b, String peer, int x, int y, int w, int mx, int my) {
        // Your own bubbles hug the right edge and others the left.
        int bx = b.own ? x + w - b.w - 4 : x + 2;
        int yy = y;
        if (b.showWho) {
            // Your own name is right-aligned over your bubble in the accent colour.
            int wx = b.own ? x + w - 4 - tr.method_1727(b.who) : x + 4;
            ctx.method_25303(tr, b.who, wx, yy, ct(b.own ? withAlpha(ac(), 255) : TXT_FAINT));
            yy += 10;
        }
        boolean hasCfg = b.configName != null;
        boolean hasCape = b.capeName != null;
        boolean hasServer = b.serverAddress != null;
        // Same height formula as buildBubbles minus the sender line, giving the box height below
        // the name.
        int bh = b.lines.size() * LINE_H + 7 + (hasCfg ? 18 : 0) + (hasCape ? 18 : 0) + (hasServer ? 32 : 0);
        roundRect(ctx, bx, yy, bx + b.w, yy + bh, c(b.own ? withAlpha(ac(), 58) : BUBBLE_IN));
        // sender colour bar on the outer edge
        int barColor = bubbleBarColor(b);
        // A 2-pixel bar in the sender's colour runs along the outer edge of the bubble.
        ctx.method_25294(b.own ? bx + b.w - 2 : bx, yy + 2, b.own ? bx + b.w : bx + 2, yy + bh - 2,
                c(withAlpha(barColor, b.own ? 225 : 200)));
        int ly = yy + 4;
        for (String l : b.lines) {
            // Each wrapped line is split into plain and emote segments and drawn piece by piece.
            EmoteReplacer.EmoteSegment[] segments = EmoteReplacer.splitWithEmotes(l)
                    .toArray(new EmoteReplacer.EmoteSegment[0]);
            int sx = bx + 6;
            for (EmoteReplacer.EmoteSegment seg : segments) {
                int sw = tr.method_1727(seg.text);
                // hovering an emote shows the text it replaced
                if (in(mx, my, sx, ly, sw, LINE_H) && seg.isEmote && seg.original != null) hoverTip = seg.original;
                // Hovering an emote segment shows its original text as the tooltip.
                ctx.method_25303(tr, seg.text, sx, ly, ct(TXT_MAIN));
                sx += sw;
            }
            ly += LINE_H;
        }
        // Attachments start 2 pixels under the last text line.
        int cyy = yy + 4 + b.lines.size() * LINE_H + 2;
        if (hasCfg) {
            boolean have = b.configContent != null && !b.configContent.isEmpty();
            // "…" shows while a download is pending and no data has arrived; "Download" when the
            // data is there, else "Get". Every state triggers the same downloadAttachment call.
            String act = sm().isAttachmentPending(b.msgId) && !have ? "…" : have ? "Download" : "Get";
            drawBubbleAttachment(ctx, tr, b, bx, cyy, "cfg", b.configName, act, mx, my,
                    ev -> sm().downloadAttachment(b.party ? null : peer, b.msgId, b.party));
            cyy += 18;
        }
        if (hasCape) {
            boolean have = b.capeData != null && !b.capeData.isEmpty();
            String act = sm().isAttachmentPending(b.msgId) && !have ? "…" : have ? "Download" : "Get";
            drawBubbleAttachment(ctx, tr, b, bx, cyy, "cape", b.capeName, act, mx, my,
                    ev -> sm().downloadAttachment(b.party ? null : peer, b.msgId, b.party));
            cyy += 18;
        }
        if (hasServer) drawServerCard(ctx, tr, b, bx, cyy, mx, my);
    }

    // a config or cape chip on a bubble, with its action button
    private void drawBubbleAttachment(class_332 ctx, class_327 tr, Bubble b, int bx, int cyy,
                                      String kind, String label, String action, int mx, int my, Action onClick) {
        // Draws one config or cape chip inside a bubble and registers its action button.
        String prefix = kind + " ";
        // The action button is at least 38 pixels wide, or the action's width plus 10.
        int lbW = Math.max(38, tr.method_1727(action) + 10);
        int maxChip = b.w - 12;
        // The chip is sized to kind, label and action with 18 pixels spare, at least 56 pixels,
        // but never wider than the bubble's inner width.
        int chipW = Math.min(maxChip, tr.method_1727(prefix) + tr.method_1727(label) + lbW + 18);
        if (chipW < 56) chipW = Math.min(maxChip, 56);
        int chipX = b.own ? bx + b.w - 6 - chipW : bx + 6;
        roundRect(ctx, chipX, cyy, chipX + chipW, cyy + 14, c(withAlpha(0xFFFFFFFF, 26)));
        roundBorder(ctx, chipX, cyy, chipX + chipW, cyy + 14, c(withAlpha(ac(), 160)));
        // The label keeps at least 8 pixels even in the tightest chip.
        int labelMax = Math.max(8, chipW - tr.method_1727(prefix) - lbW - 18);
        ctx.method_25303(tr, prefix + fit(tr, label, labelMax), chipX + 6, cyy + 3, ct(TXT_MAIN));
        int lb = chipX + chipW - 6 - lbW;
        boolean lh = in(mx, my, lb, cyy, lbW, 14);
        maybePress(ctx, lb, cyy, lbW, 14);
        ctx.method_25303(tr, action, lb + (lbW - tr.method_1727(action)) / 2, cyy + 3,
                ct(lh ? TXT_GOOD : TXT_DIM));
        maybePressEnd(ctx);
        // The hit covers only the action button, not the whole chip.
        add(lb, cyy, lbW, 14, action + " " + kind, onClick);
    }

    // colour of a bubble's edge bar, the sender's chosen colour
    private int bubbleBarColor(Bubble b) {
        // Your own bar uses your chosen colour, or the accent when you picked none. Others use
        // theirs, or white.
        if (b.own) {
            int c = sm().getMyColor();
            return c == 0 ? ac() : (0xFF000000 | (c & 0x00FFFFFF));
        }
        int c = sm().colorFor(b.who);
        return c == 0 ? 0xFFFFFFFF : (0xFF000000 | (c & 0x00FFFFFF));
    }

    // server invite as a card, the address and a single click to join it.
    private void drawServerCard(class_332 ctx, class_327 tr, Bubble b, int bx, int cyy, int mx, int my) {
        // The server card is at least 120 pixels wide and 28 tall, aligned like its bubble.
        int cardW = Math.max(120, b.w - 12);
        int cardX = b.own ? bx + b.w - 6 - cardW : bx + 6;
        int h = 28;
        roundRect(ctx, cardX, cyy, cardX + cardW, cyy + h, c(withAlpha(0xFFFFFFFF, 26)));
        roundBorder(ctx, cardX, cyy, cardX + cardW, cyy + h, c(withAlpha(ac(), 170)));
        ctx.method_25303(tr, "SERVER INVITE", cardX + 6, cyy + 3, ct(TXT_FAINT));
        int lbW = 40;
        int lbx = cardX + cardW - 6 - lbW;
        boolean lh = in(mx, my, lbx, cyy + 7, lbW, 14);
        ctx.method_25303(tr, fit(tr, b.serverAddress, cardW - lbW - 20), cardX + 6, cyy + 15, ct(TXT_MAIN));
        maybePress(ctx, lbx, cyy + 7, lbW, 14);
        ctx.method_25303(tr, "Join", lbx + (lbW - tr.method_1727("Join")) / 2, cyy + 10,
                ct(lh ? TXT_GOOD : withAlpha(ac(), 255)));
        maybePressEnd(ctx);
        // Join goes through requestConnect, so the address is checked and confirmed before
        // leaving.
        add(lbx, cyy + 7, lbW, 14, "Join " + b.serverAddress, ev -> requestConnect(b.serverAddress));
    }

    // ---- sub screens ---------------------------------------------------------------

    // Your own colour, shown to everyone on your avatar.
    private void colorOverlay(class_332 ctx, class_327 tr, int mx, int my) {
        // Your colour picker, drawn as a grid of swatches in the body card.
        bodyCard(ctx);
        int x = cx + 6;
        int w = cw - 12;
        pushStep(ctx, G_CONTENT, S_CONTENT, 1, cx + cw / 2f, bodyY);
        ctx.method_25303(tr, "Pick your colour", x, bodyY + 4, ct(TXT_MAIN));
        ctx.method_25303(tr, "Everyone sees it on your avatar", x, bodyY + 15, ct(TXT_FAINT));
        pop(ctx);

        int cols = 9, gap = 6;
        // Example: inner width 392 with nine columns and 6-pixel gaps gives (392 - 48) / 9 =
        // 38-pixel squares.
        int sw = (w - (cols - 1) * gap) / cols;   // square swatch side
        int startY = bodyY + 32;
        // Colours compare on RGB only, so the swatch matching your stored colour is highlighted.
        int cur = sm().getMyColor() & 0x00FFFFFF;
        int i = 0;
        for (int col : PICKER_COLORS) {
            int r = i / cols, cIdx = i % cols;
            int sx = x + cIdx * (sw + gap);
            int sy = startY + r * (sw + gap);
            boolean sel = (col & 0x00FFFFFF) == cur;
            boolean hov = hit(mx, my, sx, sy, sw, sw, bodyY, bodyBot);
            if (sel) roundRect(ctx, sx - 2, sy - 2, sx + sw + 2, sy + sw + 2, c(withAlpha(ac(), 235)));
            else if (hov) roundRect(ctx, sx - 2, sy - 2, sx + sw + 2, sy + sw + 2, c(withAlpha(0xFFFFFFFF, 70)));
            roundRect(ctx, sx, sy, sx + sw, sy + sw, c(0xFF000000 | (col & 0x00FFFFFF)));
            if (hov) hoverTip = "Use this colour";
            // Only a left-click picks. It closes the picker straight away rather than through
            // closeOverlays.
            add(sx, sy, sw, sw, "Use this colour", b -> {
                if (b == 0) {
                    sm().setMyColor(col);
                    colorOpen = false;
                }
            });
            i++;
        }
        // Rounds up: 18 colours in nine columns is two rows.
        int rows = (PICKER_COLORS.length + cols - 1) / cols;
        int gridBot = startY + rows * (sw + gap) + 4;
        button(ctx, tr, x, gridBot, w, 18, "Reset to default", false, true, mx, my,
                "Use the automatic colour", b -> {
                    sm().setMyColor(0);
                    colorOpen = false;
                });
    }

    // Adds a friend, or invites one to the party.
    private void plusOverlay(class_332 ctx, class_327 tr, int mx, int my) {
        // On the friends tab this adds friends and lists requests, friends and blocked names. On
        // the party tab it searches online friends to invite.
        bodyCard(ctx);
        int x = cx + 6;
        int w = cw - 12;
        pushStep(ctx, G_CONTENT, S_CONTENT, 1, cx + cw / 2f, bodyY);
        // Each branch pops its header step before drawing its own list.
        if (tab == 0) {
            input(ctx, tr, x, bodyY + 6, w - 52, IN_H, "addFriend", "Add a friend by name", addFriend, mx, my);
            button(ctx, tr, x + w - 48, bodyY + 6, 48, IN_H, "Add", true,
                    addFriend.length() > 0, mx, my, null, b -> submitAddFriend());
            pop(ctx);
        } else {
            input(ctx, tr, x, bodyY + 6, w - 60, IN_H, "invite", "Search online friends", inviteName, mx, my);
            button(ctx, tr, x + w - 56, bodyY + 6, 56, IN_H, "Invite", true,
                    inviteName.length() > 0, mx, my, null, b -> submitInvite());
            pop(ctx);
            // The search is a case-insensitive substring match on online friends; an empty query
            // lists every online friend.
            String query = inviteName.toString().trim().toLowerCase();
            List<String> online = new ArrayList<>();
            for (SocialManager.Friend f : sm().getFriends()) {
                if (f.online && (query.isEmpty() || f.name.toLowerCase().contains(query))) {
                    online.add(f.name);
                }
            }
            int listTop = bodyY + 32;
            int listBot = bodyBot - 4;
            int contentH = online.size() * 25;
            // The scroll range is set before the empty checks, so a previous list's offset is
            // clamped even when nothing is drawn.
            maxScroll[2] = Math.max(0, contentH - (listBot - listTop));
            clampScroll(2);
            zone(cx, listTop, cw, listBot - listTop, 2);
            // Without a party no invite rows show, even with friends online.
            if (!inParty()) {
                emptyState(ctx, tr, cx, listTop, cw, listBot - listTop, "No party yet",
                        "Create a party to invite people");
                return;
            }
            if (online.isEmpty()) {
                emptyState(ctx, tr, cx, listTop, cw, listBot - listTop,
                        query.isEmpty() ? "No friends online" : "No match",
                        query.isEmpty() ? "Only online friends can be invited"
                                : "No online friend matches \"" + query + "\"");
                return;
            }
            beginClip(ctx, S_CONTENT, cx + 2, listTop, cx + cw - 2, listBot);
            int y = listTop + scroll[2];
            int i = 0;
            for (String name : online) {
                if (y + 22 >= listTop && y <= listBot) {
                    pushStep(ctx, G_ROW, S_CONTENT, i, cx + cw / 2f, y);
                    boolean hov = hit(mx, my, x, y, w, 22, listTop, listBot);
                    roundRect(ctx, x, y, x + w, y + 22, c(hov ? ROW_HOVER : ROW_BG));
                    head(ctx, tr, name, x + 3, y + 3, 16);
                    if (hov) {
                        hoverTip = name;
                        String u = uuidFor(name);
                        hoverTipSub = u.isEmpty() ? null : u;
                    }
                    ctx.method_25303(tr, fit(tr, name, w - 80), x + 24, y + 7, ct(TXT_MAIN));
                    smallButton(ctx, tr, x + w - 62, y + 4, 58, 14, "Invite", false, mx, my,
                            listTop, listBot, b -> partyInvite(name));
                    pop(ctx);
                    i++;
                }
                y += 25;
            }
            ctx.method_44380();
            scrollbar(ctx, cx + cw - 3, listTop, listBot, contentH, scroll[2]);
            return;
        }

        // Friend rows. Incoming requests above, friends and blocked below.
        int listTop = bodyY + 32;
        // Rows are tagged by kind, keeping requests first, then friends, then blocked names, each
        // in the store's order.
        int listBot = bodyBot - 4;
        List<String[]> rows = new ArrayList<>();
        for (String n : sm().getPendingIn()) rows.add(new String[]{"request", n});
        for (SocialManager.Friend f : sm().getFriends()) rows.add(new String[]{"friend", f.name});
        for (String n : sm().getBlocked()) rows.add(new String[]{"blocked", n});
        // Each row is 22 pixels tall with a 3-pixel gap.
        int contentH = rows.size() * 25;
        maxScroll[2] = Math.max(0, contentH - (listBot - listTop));
        clampScroll(2);
        zone(cx, listTop, cw, listBot - listTop, 2);
        if (rows.isEmpty()) {
            emptyState(ctx, tr, cx, listTop, cw, listBot - listTop,
                    "No friends or requests", "Type a name above and hit Add");
            return;
        }
        beginClip(ctx, S_CONTENT, cx + 2, listTop, cx + cw - 2, listBot);
        int y = listTop + scroll[2];
        int i = 0;
        for (String[] r : rows) {
            if (y + 22 >= listTop && y <= listBot) {
                String name = r[1];
                // The kind tag picks the row's buttons: Accept and Deny, Unblock, or Chat, Remove
                // and Block.
                boolean req = r[0].equals("request");
                boolean blocked = r[0].equals("blocked");
                pushStep(ctx, G_ROW, S_CONTENT, i, cx + cw / 2f, y);
                boolean hov = hit(mx, my, x, y, w, 22, listTop, listBot);
                roundRect(ctx, x, y, x + w, y + 22, c(hov ? ROW_HOVER : ROW_BG));
                head(ctx, tr, name, x + 3, y + 3, 16);
                if (hov) {
                    hoverTip = name;
                    String u = uuidFor(name);
                    hoverTipSub = u.isEmpty() ? null : u;
                }
                if (req) {
                    ctx.method_25303(tr, fit(tr, name, w - 110), x + 24, y + 7, ct(TXT_MAIN));
                    smallButton(ctx, tr, x + w - 96, y + 4, 44, 14, "Accept", false, mx, my,
                            listTop, listBot, b -> sm().respondFriend(name, true));
                    smallButton(ctx, tr, x + w - 48, y + 4, 40, 14, "Deny", true, mx, my,
                            listTop, listBot, b -> sm().respondFriend(name, false));
                } else if (blocked) {
                    ctx.method_25303(tr, fit(tr, name, w - 70), x + 24, y + 7, ct(TXT_FAINT));
                    smallButton(ctx, tr, x + w - 60, y + 4, 56, 14, "Unblock", false, mx, my,
                            listTop, listBot, b -> sm().unblock(name));
                } else {
                    ctx.method_25303(tr, fit(tr, name, w - 150), x + 24, y + 7, ct(TXT_MAIN));
                    smallButton(ctx, tr, x + w - 136, y + 4, 38, 14, "Chat", false, mx, my,
                            listTop, listBot, b -> selectPeer(name));
                    smallButton(ctx, tr, x + w - 94, y + 4, 50, 14, "Remove", true, mx, my,
                            listTop, listBot, b -> sm().removeFriend(name));
                    smallButton(ctx, tr, x + w - 40, y + 4, 40, 14, "Block", true, mx, my,
                            listTop, listBot, b -> sm().block(name));
                }
                pop(ctx);
                i++;
            }
            y += 25;
        }
        ctx.method_44380();
        scrollbar(ctx, cx + cw - 3, listTop, listBot, contentH, scroll[2]);
    }

    // Pick a local config to send with the next message.
    private void configOverlay(class_332 ctx, class_327 tr, int mx, int my) {
        // cm() may be null, and then the list is empty.
        bodyCard(ctx);
        ConfigManager cmgr = cm();

        int x = cx + 6;
        int w = cw - 12;
        pushStep(ctx, G_CONTENT, S_CONTENT, 1, cx + cw / 2f, bodyY);
        ctx.method_25303(tr, "Attach a config", x, bodyY + 4, ct(TXT_MAIN));
        ctx.method_25303(tr, "It sends with your next message", x, bodyY + 15, ct(TXT_FAINT));
        pop(ctx);

        // The active config is labelled "(current)".
        List<String> configs = cmgr == null ? new ArrayList<>() : cmgr.listConfigs();
        String current = cmgr == null ? null : cmgr.getCurrentConfig();

        int listTop = bodyY + 32;
        int listBot = bodyBot - 4;
        int contentH = configs.size() * 25;
        maxScroll[2] = Math.max(0, contentH - (listBot - listTop));
        clampScroll(2);
        zone(cx, listTop, cw, listBot - listTop, 2);

        if (configs.isEmpty()) {
            emptyState(ctx, tr, cx, listTop, cw, listBot - listTop,
                    "No configs yet", "Save one with .config save <name>");
            return;
        }
        beginClip(ctx, S_CONTENT, cx + 2, listTop, cx + cw - 2, listBot);
        int y = listTop + scroll[2];
        int i = 0;
        for (String name : configs) {
            if (y + 22 >= listTop && y <= listBot) {
                String cfgName = name;
                pushStep(ctx, G_ROW, S_CONTENT, i, cx + cw / 2f, y);
                boolean hov = hit(mx, my, x, y, w, 22, listTop, listBot);
                // The row matching pendingConfig is tinted and labelled "attached".
                boolean attached = name.equals(pendingConfig);
                roundRect(ctx, x, y, x + w, y + 22, c(attached ? withAlpha(ac(), 70) : (hov ? ROW_HOVER : ROW_BG)));
                String label = name + (name.equals(current) ? "  (current)" : "");
                ctx.method_25303(tr, fit(tr, label, w - 70), x + 8, y + 7, ct(TXT_MAIN));
                // Attaching replaces any earlier choice and shuts the overlay at once; the file is
                // only read when the message is sent.
                smallButton(ctx, tr, x + w - 66, y + 4, 62, 14, attached ? "attached" : "attach", false, mx, my,
                        listTop, listBot, b -> {
                            pendingConfig = cfgName;
                            configOpen = false;
                        });
                pop(ctx);
                i++;
            }
            y += 25;
        }
        ctx.method_44380();
        scrollbar(ctx, cx + cw - 3, listTop, listBot, contentH, scroll[2]);
    }

    // Pick a local cape to send with the next message.
    private void capeOverlay(class_332 ctx, class_327 tr, int mx, int my) {
        bodyCard(ctx);

        int x = cx + 6;
        int w = cw - 12;
        pushStep(ctx, G_CONTENT, S_CONTENT, 1, cx + cw / 2f, bodyY);
        ctx.method_25303(tr, "Attach a cape", x, bodyY + 4, ct(TXT_MAIN));
        ctx.method_25303(tr, "It sends with your next message", x, bodyY + 15, ct(TXT_FAINT));
        pop(ctx);

        // Animated capes are labelled in their row.
        List<CapeManager.CapeEntry> capes = CapeManager.getInstance().getCapes();

        int listTop = bodyY + 32;
        int listBot = bodyBot - 4;
        int contentH = capes.size() * 25;
        maxScroll[2] = Math.max(0, contentH - (listBot - listTop));
        clampScroll(2);
        zone(cx, listTop, cw, listBot - listTop, 2);

        if (capes.isEmpty()) {
            emptyState(ctx, tr, cx, listTop, cw, listBot - listTop,
                    "No capes yet", "Drop PNGs into calridor/capes");
            return;
        }
        beginClip(ctx, S_CONTENT, cx + 2, listTop, cx + cw - 2, listBot);
        int y = listTop + scroll[2];
        int i = 0;
        for (CapeManager.CapeEntry ce : capes) {
            if (y + 22 >= listTop && y <= listBot) {
                String file = ce.fileName();
                pushStep(ctx, G_ROW, S_CONTENT, i, cx + cw / 2f, y);
                boolean hov = hit(mx, my, x, y, w, 22, listTop, listBot);
                // A cape is attached by file name, which sendMessage later reads as base64.
                boolean attached = file.equals(pendingCape);
                roundRect(ctx, x, y, x + w, y + 22, c(attached ? withAlpha(ac(), 70) : (hov ? ROW_HOVER : ROW_BG)));
                String label = file + (ce.animated() ? "  (animated)" : "");
                ctx.method_25303(tr, fit(tr, label, w - 70), x + 8, y + 7, ct(TXT_MAIN));
                smallButton(ctx, tr, x + w - 66, y + 4, 62, 14, attached ? "attached" : "attach", false, mx, my,
                        listTop, listBot, b -> {
                            pendingCape = file;
                            capeOpen = false;
                        });
                pop(ctx);
                i++;
            }
            y += 25;
        }
        ctx.method_44380();
        scrollbar(ctx, cx + cw - 3, listTop, listBot, contentH, scroll[2]);
    }

    // The social module's visible settings.
    private void settingsOverlay(class_332 ctx, class_327 tr, int mx, int my) {
        // Only settings reporting isVisible() are listed; an empty state covers a missing module
        // or no visible settings.
        calridor.module.Module social = socialModule();
        if (social == null) {
            emptyState(ctx, tr, cx, bodyY, cw, bodyBot - bodyY,
                    "Social module missing", "Nothing to configure");
            return;
        }
        List<Setting> visible = new ArrayList<>();
        for (Setting s : social.getSettings()) {
            if (s.isVisible()) visible.add(s);
        }
        if (visible.isEmpty()) {
            emptyState(ctx, tr, cx, bodyY, cw, bodyBot - bodyY,
                    "No settings", "This module has nothing exposed");
            return;
        }

        int x = cx + 6;
        int w = cw - 12;
        int listTop = bodyY + 4;
        int listBot = bodyBot - 4;
        // Each row is SET_ROW_H with 3 pixels of gap.
        int contentH = visible.size() * (SET_ROW_H + 3);
        maxScroll[2] = Math.max(0, contentH - (listBot - listTop));
        clampScroll(2);
        zone(cx, listTop, cw, listBot - listTop, 2);

        beginClip(ctx, S_CONTENT, cx + 2, listTop, cx + cw - 2, listBot);
        int y = listTop + scroll[2];
        int i = 0;
        for (Setting s : visible) {
            if (y + SET_ROW_H >= listTop && y <= listBot) {
                pushStep(ctx, G_ROW, S_CONTENT, i, cx + cw / 2f, y);
                settingRow(ctx, tr, s, x, y, w, mx, my, listTop, listBot);
                pop(ctx);
                i++;
            }
            y += SET_ROW_H + 3;
        }
        ctx.method_44380();
        scrollbar(ctx, cx + cw - 3, listTop, listBot, contentH, scroll[2]);
    }

    /**
     * Each row draws one setting by type and registers a click that changes it through
     * fireOnChange.
     */
    private void settingRow(class_332 ctx, class_327 tr, Setting s, int x, int y, int w,
                            int mx, int my, int clipTop, int clipBot) {
        // The description, when present, is the row's tooltip.
        boolean hov = hit(mx, my, x, y, w, SET_ROW_H, clipTop, clipBot);
        roundRect(ctx, x, y, x + w, y + SET_ROW_H, c(hov ? ROW_HOVER : ROW_BG));
        if (hov && s.description != null && !s.description.isEmpty()) hoverTip = s.description;
        switch (s.type) {
            case BOOLEAN -> {
                ctx.method_25303(tr, s.name, x + 8, y + 9, ct(TXT_MAIN));
                boolean on = s.asBoolean();
                int tw = 26, th = 12;
                int tx = x + w - 10 - tw;
                int ty = y + (SET_ROW_H - th) / 2;
                roundRect(ctx, tx, ty, tx + tw, ty + th, c(on ? withAlpha(ac(), 175) : new Color(48, 48, 60, 255).getRGB()));
                int knob = on ? tx + tw - 11 : tx + 1;
                roundRect(ctx, knob, ty + 1, knob + 10, ty + th - 1, c(on ? 0xFFFFFFFF : 0xFF8A8A99));
                add(x, y, w, SET_ROW_H, clipTop, clipBot, null, b -> {
                    // Booleans are stored as 0 or 1 in value; any button flips them.
                    s.value = s.asBoolean() ? 0 : 1;
                    s.fireOnChange();
                });
            }
            case MODE -> {
                ctx.method_25303(tr, s.name, x + 8, y + 9, ct(TXT_MAIN));
                String m = s.getModeName();
                int mw = tr.method_1727(m);
                int rx = x + w - 10;
                ctx.method_25303(tr, ">", rx - 5, y + 9, ct(TXT_DIM));
                ctx.method_25303(tr, m, rx - 11 - mw, y + 9, ct(0xFFCCD2FF));
                ctx.method_25303(tr, "<", rx - 17 - mw, y + 9, ct(TXT_DIM));
                add(x, y, w, SET_ROW_H, clipTop, clipBot, null, b -> {
                    // Left-click steps forward and wraps max to min; other buttons step back and
                    // wrap min to max. With min 0 and max 2, a left-click at 2 gives 0.
                    if (b == 0) s.value = s.value >= s.max ? s.min : s.value + 1;
                    else s.value = s.value <= s.min ? s.max : s.value - 1;
                    s.fireOnChange();
                });
            }
            case SLIDER -> {
                ctx.method_25303(tr, s.name, x + 8, y + 4, ct(TXT_MAIN));
                String vs = num(s.value);
                ctx.method_25303(tr, vs, x + w - 10 - tr.method_1727(vs), y + 4, ct(0xFFCCCC88));
                int barX = x + 8;
                int barW = w - 18;
                int barY = y + 18;
                // Example: min 0, max 255, value 51 gives 0.2, so on a 374-pixel bar the fill is
                // 75 pixels. A range of zero or less shows an empty bar.
                float frac = s.max > s.min ? clamp01((float) ((s.value - s.min) / (s.max - s.min))) : 0f;
                int fw = Math.round(barW * frac);
                ctx.method_25294(barX, barY, barX + barW, barY + 3, c(new Color(44, 44, 56, 255).getRGB()));
                ctx.method_25294(barX, barY, barX + fw, barY + 3, c(ac()));
                // The knob is a 5-pixel-wide box centred near the fill end and kept inside the
                // bar.
                roundRect(ctx, barX + Math.max(0, fw - 2), barY - 3, barX + Math.min(barW, fw + 3), barY + 6, c(0xFFFFFFFF));
                int bx = barX, bw = barW;
                // Pressing a slider row only starts a drag. Values change in method_25403 through
                // applyDrag, and endDrag snaps them.
                add(x, y, w, SET_ROW_H, clipTop, clipBot, null, b -> {
                    dragSetting = s;
                    dragBarX = bx;
                    dragBarW = bw;
                });
            }
            // Any other setting type is shown read-only.
            default -> {
                ctx.method_25303(tr, s.name, x + 8, y + 9, ct(TXT_DIM));
                String v = num(s.value);
                ctx.method_25303(tr, v, x + w - 10 - tr.method_1727(v), y + 9, ct(TXT_FAINT));
            }
        }
    }

    /**
     * The left card shows your head, name and status; the right side holds attach buttons and the
     * message field.
     */
    private void bottomStrip(class_332 ctx, class_327 tr, int mx, int my) {
        pushStep(ctx, G_BOTTOM, S_BOTTOM, 0, panelX + PAD + PROFILE_W / 2f, bottomY);
        roundRect(ctx, panelX + PAD, bottomY, panelX + PAD + PROFILE_W, bottomY + BOT_H, c(CARD_BG));
        roundBorder(ctx, panelX + PAD, bottomY, panelX + PAD + PROFILE_W, bottomY + BOT_H, c(LINE));
        // Your own head.
        head(ctx, tr, ownName(), panelX + PAD + 6, bottomY + 6, 32);
        // Hovering your own head shows your name and uuid.
        if (in(mx, my, panelX + PAD + 6, bottomY + 6, 32, 32)) {
            hoverTip = ownName();
            String ownUuid = uuidFor(ownName());
            hoverTipSub = ownUuid.isEmpty() ? null : ownUuid;
        }
        // right click opens the picker
        add(panelX + PAD + 6, bottomY + 6, 32, 32, "Right-click to change your colour", b -> {
            // Only a right-click opens the colour picker, closing the other overlays' flags and
            // resetting the overlay scroll.
            if (b == 1) {
                openOverlay();
                colorOpen = true;
                plusOpen = configOpen = settingsOpen = false;
                activeInput = "";
                scroll[2] = 0;
            }
        });
        // Your name is truncated to 88 pixels beside the head.
        ctx.method_25303(tr, fit(tr, ownName(), 88), panelX + PAD + 46, bottomY + 13, ct(TXT_MAIN));
        int members = partyMembers().size();
        boolean connected = ServerBridge.isConnected();
        String sub;
        // On the party tab in a party, the member count replaces the connection status.
        if (tab == 1 && inParty()) sub = members + " in party";
        else if (!connected) {
            int pending = ServerBridge.pendingCount();
            sub = pending > 0 ? "offline — " + pending + " queued" : "offline";
        } else sub = "connected";
        // Red while offline.
        ctx.method_25303(tr, sub, panelX + PAD + 46, bottomY + 24,
                ct(connected ? TXT_FAINT : TXT_BAD));
        // The status line is red while offline.
        pop(ctx);

        boolean party = tab == 1;
        // A party tab without a party shows only the Create Party button.
        if (party && !inParty()) {
            pushStep(ctx, G_BOTTOM, S_BOTTOM, 1, rightX + rightW / 2f, bottomY);
            button(ctx, tr, rightX, bottomY + 6, rightW, 32, "Create Party", true, true, mx, my,
                    "Start a party and invite people", b -> partyCreate());
            pop(ctx);
            return;
        }

        // There is a target when a conversation is open or, on the party tab, when you are in a
        // party.
        boolean hasTarget = party ? inParty() : selectedPeer != null;

        // row of attach buttons
        pushStep(ctx, G_BOTTOM, S_BOTTOM, 1, rightX + rightW / 2f, bottomY);
        // Three buttons share rightW with 4-pixel gaps: 306 gives 99, 99 and a last button taking
        // the remaining 100.
        int third = (rightW - 8) / 3;
        button(ctx, tr, rightX, bottomY, third, 16, "Configs", false, true, mx, my,
                "Attach a config to your next message", b -> {
                    openOverlay();
                    configOpen = true;
                    capeOpen = plusOpen = settingsOpen = false;
                    activeInput = "";
                    scroll[2] = 0;
                });
        button(ctx, tr, rightX + third + 4, bottomY, third, 16, "Capes", false, true, mx, my,
                "Attach a cape to your next message", b -> {
                    openOverlay();
                    capeOpen = true;
                    configOpen = plusOpen = settingsOpen = false;
                    activeInput = "";
                    scroll[2] = 0;
                });
        // Server Invite is disabled without a target.
        button(ctx, tr, rightX + 2 * (third + 4), bottomY, rightW - 2 * (third + 4), 16, "Server Invite", false,
                hasTarget, mx, my, "Send the address of the server you are on", b -> sendServerInvite());
        pop(ctx);

        pushStep(ctx, G_BOTTOM, S_BOTTOM, 2, rightX + rightW / 2f, bottomY + 20);
        String hint = party ? "Message your party"
                : selectedPeer == null ? "Pick someone to message" : "Message " + selectedPeer;
        // Without a target a dead field shows only the hint, with no focus and no hit.
        if (hasTarget) {
            int iy = bottomY + 16 + 4;
            int sendX = rightX + rightW - 40;
            int inputRight = sendX - 4;
            // The cape chip is placed first, nearest Send, and the config chip to its left; each
            // chip shrinks the input.
            if (pendingCape != null) {
                inputRight = drawAttachChip(ctx, tr, inputRight, iy, "cape",
                        pendingCape, mx, my, () -> pendingCape = null);
            }
            if (pendingConfig != null) {
                inputRight = drawAttachChip(ctx, tr, inputRight, iy, "cfg",
                        pendingConfig, mx, my, () -> pendingConfig = null);
            }
            input(ctx, tr, rightX, iy, inputRight - rightX, IN_H, "msg", hint, msgInput, mx, my);
            // Send is enabled with typed text or any pending attachment.
            button(ctx, tr, sendX, iy, 40, IN_H, "Send", true,
                    msgInput.length() > 0 || pendingConfig != null || pendingCape != null, mx, my, null, b -> sendMessage());
        } else {
            roundRect(ctx, rightX, bottomY + 16 + 4, rightX + rightW, bottomY + 16 + 4 + IN_H, c(FIELD_BG));
            roundBorder(ctx, rightX, bottomY + 16 + 4, rightX + rightW, bottomY + 16 + 4 + IN_H, c(LINE));
            ctx.method_25303(tr, hint, rightX + 6, bottomY + 16 + 4 + 6, ct(TXT_FAINT));
        }
        pop(ctx);
    }

    // hover tooltip, name and optional uuid line. Painted over every pane.
    private void renderTooltip(class_332 ctx, class_327 tr, int mx, int my, String tip, String sub) {
        // The tooltip sits right of the cursor unless that would leave the screen, and at least 2
        // pixels below the top.
        boolean hasSub = sub != null && !sub.isEmpty();
        int tw = Math.max(tr.method_1727(tip), hasSub ? tr.method_1727(sub) : 0);
        int tx = Math.min(mx + 10, field_22789 - tw - 12);
        int ty = Math.max(2, my - 16);
        // A second line adds 10 pixels.
        int bot = hasSub ? ty + 21 : ty + 11;
        roundRect(ctx, tx - 4, ty - 2, tx + tw + 5, bot, 0xF00E0E16);
        roundBorder(ctx, tx - 4, ty - 2, tx + tw + 5, bot, withAlpha(ac(), 150));
        ctx.method_25303(tr, tip, tx, ty + 1, 0xFFCFCFDA);
        if (hasSub) ctx.method_25303(tr, sub, tx, ty + 11, TXT_DIM);
    }

    // confirm popup drawn over everything. A scrim swallows clicks underneath.
    private void confirmOverlay(class_332 ctx, class_327 tr, int mx, int my) {
        // The confirm popup is drawn before the address can change.
        String address = confirmConnect;
        int mw = 300, mh = 96;
        int x0 = (field_22789 - mw) / 2;
        int y0 = (field_22790 - mh) / 2;
        // The scrim and its no-op hit cover the whole screen. Join and Cancel are added after it,
        // so the reverse search finds them first and every other click stops at the scrim.
        ctx.method_25294(0, 0, field_22789, field_22790, 0x88000000);
        add(0, 0, field_22789, field_22790, null, b -> {
        });

        pushStep(ctx, G_CONTENT, S_CONTENT, 1, x0 + mw / 2f, y0 + mh / 2f);
        roundRect(ctx, x0, y0, x0 + mw, y0 + mh, c(panelTint(PANEL_BG)));
        roundBorder(ctx, x0, y0, x0 + mw, y0 + mh, c(withAlpha(ac(), 150)));

        ctx.method_25303(tr, "Join server", x0 + 14, y0 + 12, ct(TXT_MAIN));
        ctx.method_25303(tr, fit(tr, address, mw - 28), x0 + 14, y0 + 30, ct(withAlpha(ac(), 255)));
        ctx.method_25303(tr, "You will leave your current world.", x0 + 14, y0 + 44, ct(TXT_FAINT));

        // Join connects with the address captured at the top of this call; Cancel fades the popup
        // out.
        button(ctx, tr, x0 + mw - 176, y0 + mh - 32, 76, 20, "Join", true, true,
                mx, my, null, b -> connectTo(address));
        button(ctx, tr, x0 + mw - 92, y0 + mh - 32, 76, 20, "Cancel", false, true,
                mx, my, null, b -> cancelConnect());
        pop(ctx);
    }

    // Field submit actions.
    private void submitAddFriend() {
        // An empty field does nothing; otherwise the trimmed name goes to the store and the field
        // clears.
        if (addFriend.length() == 0) return;
        sm().addFriend(addFriend.toString().trim());
        addFriend.setLength(0);
    }

    /**
     * A non-empty field is trimmed and passed to partyInvite; partyInvite ignores an empty trimmed
     * name.
     */
    private void submitInvite() {
        if (inviteName.length() == 0) return;
        partyInvite(inviteName.toString().trim());
        inviteName.setLength(0);
    }

    /**
     * Sends the current config to the typed name when a config manager exists.
     */
    private void submitSendConfig() {
        ConfigManager cmgr = cm();
        if (cmgr == null || sendCfgTo.length() == 0) return;
        sm().sendConfigTo(sendCfgTo.toString().trim(), cmgr.getCurrentConfig());
        sendCfgTo.setLength(0);
    }

    // Sends to the current chat, with any config or cape attached.
    private void sendMessage() {
        // Text is trimmed. An attachment whose file cannot be read is dropped rather than sent
        // empty.
        String text = msgInput.toString().trim();
        String cfgName = pendingConfig;
        String cfgContent = cfgName == null ? null : cm().readConfig(cfgName);
        if (cfgName != null && cfgContent == null) cfgName = null;
        String cpName = pendingCape;
        String cpData = cpName == null ? null : CapeManager.getInstance().readCapeBase64(cpName);
        if (cpName != null && cpData == null) cpName = null;
        // Nothing to send leaves the field and chips untouched.
        if (text.isEmpty() && cfgName == null && cpName == null) return;

        // On the party tab, sending happens only in a party. On the friends tab it needs an open
        // conversation.
        if (tab == 1) {
            if (inParty()) partySend(text, cfgName, cfgContent, cpName, cpData);
        } else if (selectedPeer != null) {
            sm().sendDm(selectedPeer, text, cfgName, cfgContent, cpName, cpData);
        }
        // Input and attachments are cleared and the log re-pinned whether or not anything was
        // sent.
        msgInput.setLength(0);
        pendingConfig = null;
        pendingCape = null;
        logPinned = true;
    }

    // Shares the current server
    private void sendServerInvite() {
        // Shares the current server's field_3761 address; with no server it does nothing.
        String address = field_22787 != null && field_22787.method_1558() != null
                ? field_22787.method_1558().field_3761 : null;
        if (address == null || address.isEmpty()) return;
        if (tab == 1) {
            if (inParty()) partySend("", null, null, null, null, address);
        } else if (selectedPeer != null) {
            sm().sendDm(selectedPeer, "", null, null, null, null, address);
        }
        logPinned = true;
    }

    // Drags a slider to the value at the cursor column.
    private void applyDrag(double mx) {
        // Maps the cursor x onto the slider bar. Example: bar at 100, width 200, cursor at 150
        // gives 0.25, which is 63.75 for a 0..255 range.
        if (dragSetting == null || dragBarW <= 0) return;
        // Positions outside the bar clamp to the ends.
        double frac = Math.max(0, Math.min(1, (mx - dragBarX) / (double) dragBarW));
        dragSetting.value = dragSetting.min + (dragSetting.max - dragSetting.min) * frac;
        dragSetting.fireOnChange();
    }

    // Snaps a released slider to its step.
    private void endDrag() {
        // Snaps to the nearest step: value 0.37 with step 0.1 gives 0.4. A step of 0 or less snaps
        // to whole numbers.
        if (dragSetting == null) return;
        double st = dragSetting.step > 0 ? dragSetting.step : 1;
        double v = Math.round(dragSetting.value / st) * st;
        if (v < dragSetting.min) v = dragSetting.min;
        if (v > dragSetting.max) v = dragSetting.max;
        dragSetting.value = v;
        dragSetting.fireOnChange();
        // Clearing the setting ends the drag, so method_25403 stops changing it.
        dragSetting = null;
    }

    // Party, the few state getters the body reads.

    private SocialManager.Party party() {
        return sm().getParty();
    }

    private boolean inParty() {
        return sm().isInParty();
    }

    private boolean partyLeader() {
        return sm().isPartyLeader();
    }

    /**
     * "Party" is the fallback when no party exists.
     */
    private String partyName() {
        SocialManager.Party p = sm().getParty();
        return p == null ? "Party" : p.name;
    }

    // A copy of the member list, sorted by name.
    private List<SocialManager.Member> partyMembers() {
        // Copies the members so sorting does not reorder the store's list; no party gives an empty
        // list.
        SocialManager.Party p = sm().getParty();
        if (p == null) return new ArrayList<>();
        List<SocialManager.Member> out = new ArrayList<>(p.members);
        out.sort((a, b) -> String.CASE_INSENSITIVE_ORDER.compare(a.name, b.name));
        return out;
    }

    private List<SocialManager.Message> partyChat() {
        SocialManager.Party p = sm().getParty();
        // A copy of the party's messages, or an empty list without a party.
        return p == null ? new ArrayList<>() : new ArrayList<>(p.messages);
    }

    // Party actions, thin helpers over SocialManager.

    private void partySend(String text) {
        // Empty text is ignored in this form.
        if (text.isEmpty()) return;
        sm().sendPartyMsg(text);
        logPinned = true;
    }

    private void partySend(String text, String cfgName, String cfgContent) {
        sm().sendPartyMsg(text, cfgName, cfgContent);
        logPinned = true;
    }

    private void partySend(String text, String cfgName, String cfgContent, String capeName, String capeData) {
        sm().sendPartyMsg(text, cfgName, cfgContent, capeName, capeData);
        logPinned = true;
    }

    private void partySend(String text, String cfgName, String cfgContent, String capeName, String capeData, String serverAddress) {
        sm().sendPartyMsg(text, cfgName, cfgContent, capeName, capeData, serverAddress);
        logPinned = true;
    }

    /**
     * Creating a party re-pins the log so the new chat starts at its newest message.
     */
    private void partyCreate() {
        sm().createParty();
        logPinned = true;
    }

    /**
     * Leaving fades out any open overlay.
     */
    private void partyLeave() {
        sm().leaveParty();
        closeOverlays();
    }

    /**
     * Null or empty names are ignored.
     */
    private void partyKick(String name) {
        if (name != null && !name.isEmpty()) sm().kick(name);
    }

    private void partyDisband() {
        sm().disbandParty();
        closeOverlays();
    }

    private void partyRefreshHistory() {
        sm().requestPartyHistory();
    }

    // Sends a party invite.
    private void partyInvite(String name) {
        // Empty names are ignored.
        if (name.isEmpty()) return;
        sm().invite(name);
    }

    // sender names of the invites still waiting on an answer
    private List<String> partyInvites() {
        // Only the sender names are kept, in the store's order.
        List<String> out = new ArrayList<>();
        for (SocialManager.PartyInvite inv : sm().getPartyInvites()) out.add(inv.from);
        return out;
    }

    private void partyAccept(String from) {
        sm().acceptInvite(from);
    }

    private void partyDecline(String from) {
        sm().declineInvite(from);
    }


    // Input.

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        // Handles a click: it first clears focus, then dispatches to the topmost registered
        // control, then closes when the click lands outside the panel and tabs.
        double mx = click.comp_4798(), my = click.comp_4799();
        int button = click.method_74245();

        // A click during the close animation does nothing, the view is coming down.
        if (animator.isClosing()) return true;

        // Focus is dropped before dispatch, so clicking anything but a field removes focus.
        activeInput = "";
        // Topmost hit wins; controls register in draw order, so search in reverse.
        for (int i = hits.size() - 1; i >= 0; i--) {
            // Hits come from the last render, searched from the end so later-drawn controls win.
            Hit h = hits.get(i);
            if (mx < h.x() || mx >= h.x() + h.w() || my < h.y() || my >= h.y() + h.h()) continue;
            // The clip band rejects clicks on a row's hidden part.
            if (my < h.clipTop() || my >= h.clipBot()) continue;
            // The click position and time start the press animation on whatever control contains
            // it.
            pressStart = System.currentTimeMillis();
            pressX = (int) mx;
            pressY = (int) my;
            h.action().run(button);
            return true;
        }

        // A click outside the panel and the tab strip above it closes the view.
        boolean inPanel = mx >= panelX && mx <= panelX + PANEL_W && my >= panelY && my <= panelY + PANEL_H;
        // The tab band covers two chips plus gaps, 196 pixels from panelX.
        boolean inTabs = my >= tabStripY && my <= tabStripY + TAB_H
                && mx >= panelX && mx <= panelX + TABS.length * (TAB_W + TAB_GAP);
        if (!inPanel && !inTabs) {
            method_25419();
            return true;
        }
        // Every click is consumed, so nothing below this screen receives it.
        return true;
    }

    @Override
    public boolean method_25403(class_11909 click, double dx, double dy) {
        // Only an active slider drag uses dragging; it follows the cursor x.
        if (dragSetting != null) {
            applyDrag(click.comp_4798());
            return true;
        }
        return super.method_25403(click, dx, dy);
    }

    @Override
    public boolean method_25401(double mx, double my, double h, double v) {
        // the topmost scrollable pane under the cursor wins
        int pane = -1;
        // The newest zone under the cursor takes the wheel, so lists registered later win over
        // those beneath.
        for (int i = zones.size() - 1; i >= 0; i--) {
            Zone z = zones.get(i);
            if (mx >= z.x() && mx < z.x() + z.w() && my >= z.y() && my < z.y() + z.h()) {
                pane = z.pane();
                break;
            }
        }
        // Outside every pane the wheel goes to the superclass.
        if (pane < 0) return super.method_25401(mx, my, h, v);
        // Each wheel notch moves 14 pixels. A positive v raises the offset towards 0, showing
        // earlier content.
        scroll[pane] += (float) v * 14;
        clampScroll(pane);
        // Scrolling the log stays pinned only within 1 pixel of the bottom, so scrolling up unpins
        // it and returning to the end re-pins it.
        if (pane == 1) logPinned = scroll[1] <= -maxScroll[1] + 1f;
        return true;
    }

    @Override
    public boolean method_25404(class_11908 input) {
        int key = input.comp_4795();
        // Escape closes the topmost thing first: the popup, then a focused field, then an overlay,
        // then the screen.
        if (key == GLFW.GLFW_KEY_ESCAPE && confirmConnect != null) {
            cancelConnect();
            return true;
        }
        if (key == GLFW.GLFW_KEY_ESCAPE) {
            if (!activeInput.isEmpty()) {
                activeInput = "";
                return true;
            }
            if (plusOpen || configOpen || settingsOpen || colorOpen || capeOpen) {
                closeOverlays();
                return true;
            }
            method_25419();
            return true;
        }
        // A focused field takes every key, so Tab and other shortcuts do nothing while typing.
        if (!activeInput.isEmpty()) {
            StringBuilder buf = activeBuf();
            // Backspace removes only the last character, as the field has no caret position.
            if (key == GLFW.GLFW_KEY_BACKSPACE) {
                if (buf != null && buf.length() > 0) buf.deleteCharAt(buf.length() - 1);
                return true;
            }
            // Enter and keypad Enter both submit the focused field.
            if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
                submitActive();
                return true;
            }
            return true; // keep consuming keys while a field is focused
        }
        // Tab flips between the social and party tabs.
        if (key == GLFW.GLFW_KEY_TAB) {
            // Tab swaps between the two tabs.
            switchTab(tab == 0 ? 1 : 0);
            return true;
        }
        return super.method_25404(input);
    }

    @Override
    public boolean method_25400(class_11905 input) {
        // Characters go to the superclass unless a field is focused.
        if (activeInput.isEmpty()) return super.method_25400(input);
        StringBuilder buf = activeBuf();
        int cp = input.comp_4793();
        // Control characters (below 32 and 127) are ignored, and a field stops accepting input at
        // 96 chars.
        if (buf != null && cp >= 32 && cp != 127 && buf.length() < 96) {
            buf.appendCodePoint(cp);
        }
        return true;
    }

    // The buffer behind the focused field, or null for none.
    private StringBuilder activeBuf() {
        // Unknown ids give null; callers test for null before editing.
        return switch (activeInput) {
            case "msg" -> msgInput;
            case "addFriend" -> addFriend;
            case "invite" -> inviteName;
            case "sendcfg" -> sendCfgTo;
            default -> null;
        };
    }

    // Enter in the focused field fires its primary action.
    private void submitActive() {
        // Each field's Enter does what its button does; unknown ids do nothing.
        switch (activeInput) {
            case "msg" -> sendMessage();
            case "addFriend" -> submitAddFriend();
            case "invite" -> submitInvite();
            case "sendcfg" -> submitSendConfig();
            default -> {
            }
        }
    }

    @Override
    public void method_25419() {
        // A second close during the animation is ignored.
        if (animator.isClosing()) return;
        // Focus and any slider drag end at once, without snapping the slider value.
        activeInput = "";
        dragSetting = null;
        // Animations off, leave straight away instead of running a 0 length close.
        if (!animator.animates()) {
            // With animations off the parent returns at once.
            finishClose();
            return;
        }
        // Starts the close animation; render calls finishClose once it is done.
        animator.beginClose();
        // Without a parent and with input-close enabled, the next render detaches the animation
        // into CloseOverlay.
        detachOnClose = parent == null && GuiAnimator.inputClose();
    }

    private void finishClose() {
        // Hands the display back to parent, which may be null.
        if (field_22787 == null) return;
        field_22787.method_1507(parent);
    }
}
