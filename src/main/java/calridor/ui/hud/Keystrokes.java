/*
 * Draws an on-screen keystroke display whose keys change colour while held. Each render reads
 * position, size and layout settings from the Keystrokes module, resolves colours into fields,
 * polls the keys from the window through GLFW and eases a per-key fade value toward pressed or
 * released. drawKey queues background and border rectangles into a HudRectBatch and records labels
 * into fixed slots; the batch is submitted before the labels so text lands on top. Each slot has
 * its own retained HudText, and because a preset fills the same slots in the same order every
 * frame, each cache sees an unchanged label.
 */
package calridor.ui.hud;

import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

import org.lwjgl.glfw.GLFW;

import calridor.CalridorClient;
import calridor.module.misc.Performance;
import calridor.module.visual.DamageWarning;
import calridor.module.visual.KeystrokesMod;
import calridor.ui.clickgui.Theme;

/**
 * Keystrokes mod - renders WASD + mouse buttons with GLFW key detection.
 * Supports 3 layouts (WASD only, WASD labeled, Full) and a configurable fade animation.
 */
public class Keystrokes {

    // Main text color used when the theme is matched fully
    private static final int TXT_MAIN = 0xFFEEEEEE;
    /**
     * Alpha byte for the theme hairline border, 140 of 255.
     */
    private static final int HAIRLINE = 0x8C;

    /**
     * Looked up lazily by name; a null result is looked up again on the next call.
     */
    private KeystrokesMod cachedMod;

    // Fade animation state (0.0 = normal, 1.0 = full press color)
    private float wFade = 0f;
    private float aFade = 0f;
    private float sFade = 0f;
    private float dFade = 0f;
    private float lmbFade = 0f;
    private float rmbFade = 0f;
    private float jumpFade = 0f;
    private float sprintFade = 0f;

    // Resolved per-frame render settings (refreshed each render(); shared with drawKey).
    private int borderW;
    private int opacity;
    private int bgCol;
    private int bgPress;
    private int textCol;
    private int textPrs;
    private int bordCol;
    private int bordAcc;
    private final HudRectBatch batch = new HudRectBatch();
    /**
     * Sixteen slots, one per label queued in a frame; labels past the sixteenth are dropped.
     * Preset 2, the largest, uses eight.
     */
    private final HudText[] labelCache = new HudText[16];
    private final String[] labelText = new String[16];
    private final int[] labelX = new int[16];
    private final int[] labelY = new int[16];
    private final int[] labelColor = new int[16];
    private int labelCount;

    public Keystrokes() {
        for (int i = 0; i < labelCache.length; i++)
            labelCache[i] = new HudText();
    }

    private KeystrokesMod getMod() {
        if (cachedMod == null) {
            cachedMod = (KeystrokesMod) CalridorClient.getInstance()
                    .getModuleManager().getModule("Keystrokes");
        }
        return cachedMod;
    }

    public boolean isVisible() {
        KeystrokesMod mod = getMod();
        return mod != null && mod.isEnabled();
    }

    public void render(class_332 context, class_327 tr) {
        if (!isVisible()) return;

        KeystrokesMod mod = getMod();
        class_310 client = class_310.method_1551();
        // Nothing is drawn while client.field_1724 is null.
        if (client.field_1724 == null) return;

        int x = (int) mod.getSetting("x").value;
        int y = (int) mod.getSetting("y").value;
        int preset = (int) mod.getSetting("preset").value;
        int sz = (int) mod.getSetting("sz").value;
        int g = (int) mod.getSetting("gap").value;
        int spaceW = (int) mod.getSetting("spacew").value;
        float fadeSpeed = (float) mod.getSetting("fadespeed").value;

        // Get window handle for keyboard input
        long handle = client.method_22683().method_4490();

        // === Resolve styling settings ===
        borderW = (int) mod.getSetting("borderw").value;
        opacity = (int) mod.getSetting("opacity").value;
        resolveColors(mod);

        // Shapes are batched and submitted before the cached labels so the
        // labels draw on top of backgrounds and borders.
        batch.begin(context);
        labelCount = 0;

        // === Detect key states using GLFW API ===
        boolean w = keyD(handle, GLFW.GLFW_KEY_W);
        boolean a = keyD(handle, GLFW.GLFW_KEY_A);
        boolean s = keyD(handle, GLFW.GLFW_KEY_S);
        boolean d = keyD(handle, GLFW.GLFW_KEY_D);
        boolean lmb = GLFW.glfwGetMouseButton(handle, GLFW.GLFW_MOUSE_BUTTON_LEFT) == GLFW.GLFW_PRESS;
        boolean rmb = GLFW.glfwGetMouseButton(handle, GLFW.GLFW_MOUSE_BUTTON_RIGHT) == GLFW.GLFW_PRESS;
        boolean jump = keyD(handle, GLFW.GLFW_KEY_SPACE);
        boolean sprint = keyD(handle, GLFW.GLFW_KEY_LEFT_CONTROL);

        // === Update fade animations (per-frame lerp) ===
        wFade = lerpFade(wFade, w, fadeSpeed);
        aFade = lerpFade(aFade, a, fadeSpeed);
        sFade = lerpFade(sFade, s, fadeSpeed);
        dFade = lerpFade(dFade, d, fadeSpeed);
        lmbFade = lerpFade(lmbFade, lmb, fadeSpeed);
        rmbFade = lerpFade(rmbFade, rmb, fadeSpeed);
        jumpFade = lerpFade(jumpFade, jump, fadeSpeed);
        sprintFade = lerpFade(sprintFade, sprint, fadeSpeed);

        // === Render based on layout preset ===
        switch (preset) {
            case 0 -> { // WASD Only: unlabeled keys plus a space bar
                // W sits one column right of A; A, S and D share the second row, each column and
                // row being sz + g apart.
                drawKey(tr, x + sz + g, y, sz, wFade, "", context, sz);
                drawKey(tr, x, y + sz + g, sz, aFade, "", context, sz);
                drawKey(tr, x + sz + g, y + sz + g, sz, sFade, "", context, sz);
                drawKey(tr, x + (sz + g) * 2, y + sz + g, sz, dFade, "", context, sz);
                int ey0 = y + (sz + g) * 2;
                // The space bar spans at least the three-key row: with sz 20 and g 2 that is 3*20
                // + 2*2 = 64, so a smaller spacew is widened to 64.
                int asWidth0 = sz * 3 + g * 2;
                // Only this preset draws the space bar sz - 4 tall.
                drawKey(tr, x, ey0, Math.max(spaceW, asWidth0), jumpFade, "", context, sz - 4);
            }
            case 1 -> { // WASD Labeled
                drawKey(tr, x + sz + g, y, sz, wFade, "W", context, sz);
                drawKey(tr, x, y + sz + g, sz, aFade, "A", context, sz);
                drawKey(tr, x + sz + g, y + sz + g, sz, sFade, "S", context, sz);
                drawKey(tr, x + (sz + g) * 2, y + sz + g, sz, dFade, "D", context, sz);
                int ey1 = y + (sz + g) * 2;
                int asWidth1 = sz * 3 + g * 2;
                drawKey(tr, x, ey1, Math.max(spaceW, asWidth1), jumpFade, "", context, sz);
            }
            case 2 -> { // Full - WASD, mouse buttons, space and sprint key
                drawKey(tr, x + sz + g, y, sz, wFade, "W", context, sz);
                drawKey(tr, x, y + sz + g, sz, aFade, "A", context, sz);
                drawKey(tr, x + sz + g, y + sz + g, sz, sFade, "S", context, sz);
                drawKey(tr, x + (sz + g) * 2, y + sz + g, sz, dFade, "D", context, sz);
                int by = y + (sz + g) * 2;
                drawKey(tr, x, by, sz, lmbFade, "LMB", context, sz);
                // RMB is 2*sz + g wide, so LMB and RMB together span the A-S-D row.
                drawKey(tr, x + sz + g, by, sz * 2 + g, rmbFade, "RMB", context, sz);
                int ey = by + sz + g;
                int asWidth = sz * 3 + g * 2;
                int spW = Math.max(spaceW, asWidth);
                drawKey(tr, x, ey, spW, jumpFade, "SPACE", context, sz);
                int extraW = sz + g;
                // Placed one gap past the space bar, so it extends beyond the key grid even when
                // the space bar is at its minimum width.
                drawKey(tr, x + spW + g, ey, extraW, sprintFade, "SPR", context, sz);
            }
        }

        batch.submit(context);

        // One global setting, read once per frame, decides shadows for every label.
        boolean shadows = Performance.hudShadows();
        for (int i = 0; i < labelCount; i++)
            labelCache[i].draw(
                    context, tr, labelText[i], labelX[i], labelY[i], labelColor[i], shadows
            );
    }

    // === Styling helpers ===
    private void resolveColors(KeystrokesMod mod) {
        bgCol = DamageWarning.hudColor(mod.getSetting("bgcolor").asColor());
        bgPress = DamageWarning.hudColor(mod.getSetting("bgpress").asColor());
        textCol = DamageWarning.hudColor(mod.getSetting("textcol").asColor());
        textPrs = DamageWarning.hudColor(mod.getSetting("textpress").asColor());
        bordCol = DamageWarning.hudColor(mod.getSetting("bordercol").asColor());
        bordAcc = DamageWarning.hudColor(mod.getSetting("borderacc").asColor());
        int match = mod.themeMatch();
        // themeMatch 0 keeps the setting colours; any other value takes pressed background,
        // pressed text and both borders from the current theme, and 2 also replaces the idle
        // background and idle text.
        if (match == 0) return;
        int accent = DamageWarning.hudColor(Theme.current.accent.getRGB());
        int hairline = DamageWarning.hudColor(withAlpha(Theme.current.accent.getRGB(), HAIRLINE));
        bgPress = accent;
        textPrs = DamageWarning.hudColor(opaque(Theme.current.bg.getRGB()));
        bordCol = hairline;
        bordAcc = accent;
        if (match == 2) {
            bgCol = DamageWarning.hudColor(opaque(Theme.current.panelBg.getRGB()));
            // The only colour not passed through DamageWarning.hudColor.
            textCol = TXT_MAIN;
        }
    }

    private static int opaque(int argb) {
        // Keeps RGB and forces full alpha: 0x80123456 becomes 0xFF123456.
        return argb & 0x00FFFFFF | 0xFF000000;
    }

    private static int withAlpha(int argb, int alpha) {
        // Replaces the top byte, so alpha must be 0..255; with HAIRLINE the accent's RGB gets
        // alpha 0x8C.
        return argb & 0x00FFFFFF | alpha << 24;
    }

    private void drawKey(class_327 tr, int kx, int ky, int kw, float fade,
                         String label, class_332 context, int height) {
        // Each colour pair is blended by the key's fade, so at fade 0.5 every channel sits halfway
        // between idle and pressed.
        int bgFinal = lerpColor(bgCol, bgPress, fade);
        int textFinal = lerpColor(textCol, textPrs, fade);
        int bordFinal = lerpColor(bordCol, bordAcc, fade);
        // scale ARGB background alpha by opacity (0..255)
        int bgAlpha = (bgFinal >>> 24) & 0xFF;
        // Example: alpha 200 with opacity 128 gives 200 * 128/255 ≈ 100.4, truncated to 100. Only
        // the background is scaled; border and text keep their own alpha.
        bgAlpha = (int) (bgAlpha * (opacity / 255f));
        bgFinal = (bgFinal & 0x00FFFFFF) | (bgAlpha << 24);

        // background and border as batched rectangles
        batch.rect(kx, ky, kx + kw, ky + height, bgFinal);
        // Top, left, right and bottom strips lie inside the key's bounds on top of the background;
        // corners are covered twice.
        if (borderW > 0) {
            batch.rect(kx, ky, kx + kw, ky + borderW, bordFinal);
            batch.rect(kx, ky, kx + borderW, ky + height, bordFinal);
            batch.rect(kx + kw - borderW, ky, kx + kw, ky + height, bordFinal);
            batch.rect(kx, ky + height - borderW, kx + kw, ky + height, bordFinal);
        }

        // Label
        if (!label.isEmpty() && labelCount < labelText.length) {
            int tw = tr.method_1727(label);
            int slot = labelCount++;
            labelText[slot] = label;
            // Centred by integer division: a key 20 wide with a label 6 wide puts the text at kx +
            // 7.
            labelX[slot] = kx + (kw - tw) / 2;
            labelY[slot] = ky + (height - tr.field_2000) / 2;
            labelColor[slot] = textFinal;
        }
    }

    /**
     * Lerp fade value towards target (0.0 or 1.0)
     */
    private float lerpFade(float current, boolean pressed, float speed) {
        float target = pressed ? 1f : 0f;
        // fraction of the remaining distance covered each frame
        float lerpFactor = speed * 0.05f;
        // Without this snap the approach would never reach the target exactly, so idle keys settle
        // at exactly 0 or 1.
        if (Math.abs(current - target) < 0.001f) {
            return target;
        }
        return current + (target - current) * lerpFactor;
    }

    /**
     * Interpolate between two colors
     */
    private int lerpColor(int from, int to, float t) {
        // The >>> shifts and masks treat each channel as an unsigned byte, so colours with alpha
        // at or above 0x80 blend correctly.
        int a = lerpComponent((from >>> 24) & 0xFF, (to >>> 24) & 0xFF, t);
        int r = lerpComponent((from >>> 16) & 0xFF, (to >>> 16) & 0xFF, t);
        int g = lerpComponent((from >>> 8) & 0xFF, (to >>> 8) & 0xFF, t);
        int b = lerpComponent(from & 0xFF, to & 0xFF, t);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    private int lerpComponent(int a, int b, float t) {
        // Truncates toward zero: from 0 to 255 at t 0.5 gives 127.
        return (int) (a + (b - a) * t);
    }

    // Poll the key state directly through GLFW
    private boolean keyD(long h, int k) {
        return GLFW.glfwGetKey(h, k) == GLFW.GLFW_PRESS;
    }
}
