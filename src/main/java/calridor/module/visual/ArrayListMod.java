/*
 * Draws the enabled modules as a stacked HUD column and animates each row in and out. Each render
 * call first reconciles a Module-to-Row map against the module manager. It then steps every row's
 * anim toward its 0 or 1 target by wall-clock dt, drops rows that have fully hidden, and sorts and
 * stacks the rest. Drawing takes two passes: backgrounds of settled rows go through one
 * HudRectBatch, then a second pass draws the text together with the clipped Wipe rows and jittered
 * Glitch rows whose backgrounds the batch skipped. The state and rows fields carry over between
 * calls, and reset or a stall longer than a second clears them.
 */
package calridor.module.visual;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

import calridor.CalridorClient;
import calridor.module.Category;
import calridor.module.Module;
import calridor.module.ModuleManager;
import calridor.module.Setting;
import calridor.module.misc.GhostMode;
import calridor.module.misc.Performance;
import calridor.ui.clickgui.Theme;
import calridor.ui.hud.HudRectBatch;
import calridor.ui.hud.HudText;

/**
 * Module list with animated show/hide.
 *
 *   - Backgrounds are batched into one rect draw instead of one fill per row.
 *   - Per-row state persists while hidden: width/text are computed once and
 *     cached, and the animation is driven by wall-clock dt (frame-rate independent,
 *     no catch-up after a long stall).
 *   - x snaps to whole GUI pixels; y moves via a framerate-independent
 *     exponential follow.
 *   - A module's debug string (see Module.getArraylistDebug) is appended after
 *     the name as " [...]"; the text refresh tracks that string.
 */
public class ArrayListMod extends Module {
    private static final boolean DEBUG_OVERLAY = false;

    /**
     * Height of one row in GUI pixels, used both as the stacking step and as the height of every
     * fill and clip region.
     */
    private static final int ROW_H = 11;

    // Animation styles
    private static final int A_SLIDE = 0;
    private static final int A_FADE = 1;
    private static final int A_GLIDE = 2;
    private static final int A_WIPE = 3;
    private static final int A_BOUNCE = 4;
    private static final int A_GLITCH = 5;
    /**
     * A_NONE must stay the largest id because clampStyle uses it as the upper bound of the valid
     * range.
     */
    private static final int A_NONE = 6;

    // Background styles
    private static final int M_CLASSIC = 0; // dark fill + accent bar flush right
    /**
     * These ids follow the order of the Mode setting's option names; drawRowBg has no branch for
     * M_NONE, so it and any unknown value draw no fill at all.
     */
    private static final int M_BACKGROUND = 1; // dark fill around the whole row
    private static final int M_OUTLINE = 2; // border around name
    private static final int M_NONE = 3; // text only

    private static final float GLITCH_AMP = 14f; // max px of row jitter
    private static final float GLITCH_CHROMA = 6f; // max chromatic split offset (px)
    private static final long GLITCH_STEP_MS = 45; // re-roll cadence
    /**
     * Compared against hash output in [0,1), so roughly 22% of the 45 ms steps dim a glitching
     * row.
     */
    private static final float GLITCH_DROPOUT = 0.22f; // chance a row briefly drops out

    /** One row slot. Declared state persists across hide frames. */
    private static final class Row {
        final Module module;
        /**
         * Taken from seq when the row is created and kept until the row is removed, so a module
         * re-enabled while its row is still fading out keeps its old place in the Enabled sort and
         * its glitch seed.
         */
        final long order;
        String text = "";
        String lastDebug;
        /**
         * Needed beside lastDebug because a module whose debug string is null would otherwise look
         * identical to a row whose text was never built.
         */
        boolean textSet;
        /**
         * Pixel width of text from method_1727, cached so sorting and layout don't re-measure
         * every frame.
         */
        int width;
        final HudText textDraw = new HudText();
        /**
         * anim is linear progress in [0,1] stepped toward target (1 shown, 0 hiding); y is the
         * eased screen position, and placed records whether y was ever set so a new row appears at
         * its slot instead of gliding in from 0.
         */
        float anim, target = 1f, y;
        boolean placed;

        Row(Module m, long order) {
            this.module = m;
            this.order = order;
        }
    }

    /**
     * At most one Row per module, holding both visible rows and rows still fading out.
     */
    private final Map<Module, Row> state = new HashMap<>();
    /**
     * Cleared and refilled from state every frame, then sorted for layout and drawing.
     */
    private final List<Row> rows = new ArrayList<>();
    private final HudRectBatch batch = new HudRectBatch();
    /**
     * seq hands out creation order to new rows; lastNanos of 0 means there is no previous frame to
     * measure dt against.
     */
    private long seq, lastNanos;

    public ArrayListMod() {
        super("ArrayList", "Shows enabled modules on screen", Category.VISUAL);
    }

    @Override
    protected void initSettings() {
        addSetting(new Setting("x", "X", 0, 0, 2000, 1, Setting.Type.SLIDER).tip("Horizontal offset from edge"));
        addSetting(new Setting("y", "Y", 2, 0, 2000, 1, Setting.Type.SLIDER).tip("Vertical starting position"));
        addSetting(new Setting("mode", "Mode", M_CLASSIC, "Classic", "Background", "Outline", "None")
                .tip("Background style: Classic = dark fill + accent bar; Background = full box around each; "
                        + "Outline = border only; None = text only"));
        addSetting(new Setting("sort", "Sort", 0, "Width", "Alphabetical", "Enabled")
                .tip("Sort order: Width = longest first; Alphabetical A-Z; Enabled = toggle order"));
        addSetting(new Setting("right", "Right Align", 1, 0, 1, 1, Setting.Type.BOOLEAN)
                .tip("Align to right side of screen"));
        // The id is spelled seperator and render looks it up by that exact string, so renaming
        // only one side silently makes si fall back to 2.
        addSetting(new Setting("seperator", "Separator", 2, 0, 10, 1, Setting.Type.SLIDER)
                .tip("Width of the accent bar"));
        addSetting(new Setting("bg_alpha", "BG Alpha", 0.87, 0, 1, 0.05, Setting.Type.SLIDER)
                .tip("Background darkness"));
        addSetting(new Setting("text_r", "Text R", 221, 0, 255, 1, Setting.Type.SLIDER).tip("Text red channel"));
        addSetting(new Setting("text_g", "Text G", 221, 0, 255, 1, Setting.Type.SLIDER).tip("Text green channel"));
        addSetting(new Setting("text_b", "Text B", 221, 0, 255, 1, Setting.Type.SLIDER).tip("Text blue channel"));
        // The stored value is an index into A_SLIDE through A_NONE, in the same order as these
        // option names.
        addSetting(new Setting("anim", "Animation", A_GLIDE,
                "Slide", "Fade", "Glide", "Wipe", "Bounce", "Glitch", "None")
                .tip("How rows appear and disappear"));
        // Drives enter/exit speed.
        addSetting(new Setting("anim_speed", "Anim Speed", 220, 0, 800, 10, Setting.Type.SLIDER)
                .tip("Animation length in milliseconds"));
    }

    public void render(class_332 context, class_327 tr) {
        // A disabled module, a null field_1724 or a missing or destructed client all clear state,
        // so the next visible frame rebuilds every row; a null module manager returns without
        // clearing.
        if (!isEnabled()) {
            reset();
            return;
        }
        class_310 c = class_310.method_1551();
        if (c.field_1724 == null) {
            reset();
            return;
        }
        CalridorClient tc = CalridorClient.getInstance();
        if (tc == null || tc.isDestructed()) {
            reset();
            return;
        }
        ModuleManager mm = tc.getModuleManager();
        if (mm == null) return;

        // Called before reconciliation because a stall over one second clears state inside
        // elapsed, and the loop below then recreates the rows fresh.
        float dt = elapsed();
        int style = clampStyle(si("anim", A_GLIDE));
        // Seconds; the default 220 ms gives 0.22.
        float dur = Math.max(0f, (float) sd("anim_speed", 220)) / 1000f;

        // Reconcile live rows with the model: marks show/hide targets.
        for (Row r : state.values()) r.target = 0f;
        for (Module m : mm.getModules()) {
            if (m == this || !m.isEnabled() || !m.showInList() || !GhostMode.isModuleShown(m)) continue;
            Row r = state.get(m);
            if (r == null) {
                r = new Row(m, seq++);
                state.put(m, r);
            }
            r.target = 1f;

            // Text and width are only recomputed when the module's debug string changes.
            String dbg = m.getArraylistDebug();
            // Objects.equals treats two nulls as equal, so a module without a debug string is
            // measured only once.
            if (r.textSet && Objects.equals(dbg, r.lastDebug)) continue;
            r.textSet = true;
            r.lastDebug = dbg;
            r.text = dbg != null ? m.name + " [" + dbg + "]" : m.name;
            r.width = tr.method_1727(r.text);
        }

        // Progress is linear in time, so a full transition takes dur seconds: dt 0.016 with dur
        // 0.22 gives about 0.073 per frame, roughly 14 frames; a near-zero dur makes rate 1 and
        // finishes in one frame.
        float rate = dur <= 0.0001f ? 1f : dt / dur;

        rows.clear();
        Iterator<Row> it = state.values().iterator();
        while (it.hasNext()) {
            Row r = it.next();
            if (style == A_NONE) {
                r.anim = r.target; // instant pop for the static style
            } else if (r.anim < r.target) {
                r.anim = Math.min(r.target, r.anim + rate);
            } else if (r.anim > r.target) {
                r.anim = Math.max(r.target, r.anim - rate);
            }
            // A row is dropped only once it is both marked hidden and fully faded, so a row
            // re-enabled mid-fade turns around instead of restarting.
            if (r.target <= 0f && r.anim <= 0f) {
                it.remove();
                continue;
            }
            rows.add(r);
        }
        // Nothing visible or fading, so drawing is skipped; lastNanos has still been advanced for
        // the next frame.
        if (rows.isEmpty()) return;

        switch (si("sort", 0)) {
            case 1:
                rows.sort(Comparator.comparing(row -> row.module.name, String.CASE_INSENSITIVE_ORDER));
                break;
            case 2:
                // Creation order from seq, so the row created first sits on top.
                rows.sort(Comparator.comparingLong(row -> row.order));
                break;
            default:
                // Descending width, placing the widest row first.
                rows.sort((a, b) -> b.width - a.width);
        }

        boolean right = sb("right", true);
        int rowX = si("x", 0);
        int screenW = c.method_22683().method_4486();
        // Column top.
        float stackY = si("y", 2);

        // Vertical follow, framerate-independent exponential approach.
        for (Row r : rows) {
            // A newly placed row snaps to its slot; only rows that already have a position follow
            // their slot smoothly.
            if (!r.placed) {
                r.y = stackY;
                r.placed = true;
            } else {
                r.y = approach(r.y, stackY, dt, dur);
            }
            // Each row reserves ROW_H scaled by its eased anim, so a fading row shrinks its slot
            // and the rows below close the gap; at anim 0.5 the slot is 11 * 0.875 = 9.625 px.
            stackY += ROW_H * outCubic(r.anim);
        }

        int mode = si("mode", M_CLASSIC);
        int sep = Math.max(0, si("seperator", 2));
        float bgAlpha = clamp01((float) sd("bg_alpha", 0.87));
        // Packs the three clamped channels into 0xRRGGBB; alpha is added per row by withAlpha.
        int txtRGB = (clampByte(si("text_r", 221)) << 16) | (clampByte(si("text_g", 221)) << 8) | clampByte(si("text_b", 221));
        // Accent bar follows the theme accent.
        int accent = DamageWarning.hudColor(Theme.current.accent.getRGB());

        // All row backgrounds in one batched draw.
        batch.begin(context);
        for (Row r : rows) {
            float p = outCubic(r.anim);
            // Rows this close to hidden are skipped in both passes.
            if (p <= 0.004f) continue;
            if ((style == A_GLITCH || style == A_WIPE) && p < 1f) continue; // dedicated pass
            // Glitch rows never reach this point while animating, and once settled p is 1, so this
            // fade only changes Fade and Glide rows.
            float fade = (style == A_FADE || style == A_GLIDE) ? p : 1f;
            // With the default alpha 0.87 and a full fade this is round(221.85) = 222.
            int bg = withAlpha(0x101014, Math.round(bgAlpha * 255 * fade));
            int bar = mulAlpha(accent, fade);
            int top = Math.round(r.y);
            int w = r.width;
            // Bounce uses outBack, which overshoots past 1, so the offset below briefly turns
            // negative and the row swings past its resting x.
            float e = motion(style, r.anim);
            int total = w + 6 + sep;
            int off = 0;
            // At e = 0 the row is pushed total + 6 px toward its own screen edge; for w 40 and sep
            // 2 that is 54 px right when right-aligned or 54 px left otherwise.
            if (style == A_SLIDE || style == A_GLIDE || style == A_BOUNCE)
                off = Math.round((1f - e) * (total + 6f) * (right ? 1f : -1f));
            // Right alignment anchors the text start at screenW - w - 8 - rowX, so the x setting
            // moves the column in from the right edge.
            int x = (right ? screenW - w - 8 - rowX : rowX) + off;
            drawRowBg(batch, x, top, w, sep, mode, bg, bar, 0);
        }
        // Submitted before the text pass so all backgrounds sit under the names.
        batch.submit(context);

        // Text pass; shadows follow the performance setting.
        boolean shadows = Performance.hudShadows();
        for (Row r : rows) {
            float p = outCubic(r.anim);
            if (p <= 0.004f) continue;
            float e = motion(style, r.anim);
            int w = r.width;
            int total = w + 6 + sep;
            int top = Math.round(r.y);
            int off = 0;
            if (style == A_SLIDE || style == A_GLIDE || style == A_BOUNCE)
                off = Math.round((1f - e) * (total + 6f) * (right ? 1f : -1f));
            int x = (right ? screenW - w - 8 - rowX : rowX) + off;

            // Unlike the background pass, Glitch also fades here, and glitchRow receives this
            // faded colour.
            float fade = (style == A_FADE || style == A_GLIDE || style == A_GLITCH) ? p : 1f;
            int bg = withAlpha(0x101014, Math.round(bgAlpha * 255 * fade));
            int bar = mulAlpha(accent, fade);
            // Text alpha is floored at 4 rather than reaching 0.
            int txt = withAlpha(txtRGB, Math.max(4, Math.round(255 * fade)));

            if (style == A_GLITCH && p < 1f) {
                // back = 1 - p sets glitch intensity, from full when a row starts entering down to
                // none when it settles.
                glitchRow(context, tr, r, x, top, w, sep, mode, bg, bar, txt, 1f - p, fade);
                continue;
            }
            boolean clip = style == A_WIPE && p < 1f;
            if (clip) {
                // Visible sweep width; with total 48 and p 0.5 only 24 px show.
                int rw = Math.max(0, Math.round(total * p));
                if (rw == 0) continue;
                // Same horizontal bounds drawRowBg uses for the Background mode, so the sweep
                // covers the full row.
                int x1 = x - 1, x2 = x + w + 6 + sep;
                // Right-aligned rows reveal from the outer edge x2 leftward; left-aligned rows
                // reveal from x1 rightward.
                if (right) context.method_44379(x2 - rw, top, x2, top + ROW_H);
                else context.method_44379(x1, top, x1 + rw, top + ROW_H);
                // Background and name are both clipped to the sweep width.
                drawRowBg(context, x, top, w, sep, mode, bg, bar, 0);
                r.textDraw.draw(context, tr, r.text, x + 2, top + 1, txt, shadows);
                // Ends the region begun by method_44379 before continue, so each Wipe row's clip
                // is closed before the next row draws.
                context.method_44380();
                continue;
            }
            r.textDraw.draw(context, tr, r.text, x + 2, top + 1, txt, shadows);
        }
    }

    /**
     * The next elapsed call then returns 1/60, and recreated rows snap their y to their slots
     * while anim still starts from 0.
     */
    public void reset() {
        state.clear();
        rows.clear();
        lastNanos = 0L;
    }

    /** Row background fills via the batch. */
    private void drawRowBg(HudRectBatch batch, int x, int top, int w, int sep, int mode,
                           int bg, int bar, int split) {
        // Classic fills from x to x + w + 6 and lays the bar over its last column, starting at x +
        // w + 5 for sep px; Background extends one pixel further left and over the bar; Outline
        // draws four one-pixel edges in the bar colour.
        int x1 = x - 1, x2 = x + w + 6 + sep;
        if (mode == M_CLASSIC) {
            fillSplit(batch, x, top, x + w + 6, top + ROW_H, bg, split);
            if (sep > 0) fillSplit(batch, x + w + 5, top, x + w + 5 + sep, top + ROW_H, bar, split);
        } else if (mode == M_BACKGROUND) {
            fillSplit(batch, x1, top, x2, top + ROW_H, bg, split);
            if (sep > 0) fillSplit(batch, x + w + 5, top, x + w + 5 + sep, top + ROW_H, bar, split);
        } else if (mode == M_OUTLINE) {
            fillSplit(batch, x1, top, x2, top + 1, bar, split);
            fillSplit(batch, x1, top + ROW_H - 1, x2, top + ROW_H, bar, split);
            fillSplit(batch, x1, top, x1 + 1, top + ROW_H, bar, split);
            fillSplit(batch, x2 - 1, top, x2, top + ROW_H, bar, split);
        }
    }

    private void drawRowBg(class_332 ctx, int x, int top, int w, int sep, int mode,
                           int bg, int bar, int split) {
        // Same geometry as the batch overload, but it fills straight into the context for the
        // clipped Wipe and the jittered Glitch rows that cannot go through the batch.
        int x1 = x - 1, x2 = x + w + 6 + sep;
        if (mode == M_CLASSIC) {
            fillSplit(ctx, x, top, x + w + 6, top + ROW_H, bg, split);
            if (sep > 0) fillSplit(ctx, x + w + 5, top, x + w + 5 + sep, top + ROW_H, bar, split);
        } else if (mode == M_BACKGROUND) {
            fillSplit(ctx, x1, top, x2, top + ROW_H, bg, split);
            if (sep > 0) fillSplit(ctx, x + w + 5, top, x + w + 5 + sep, top + ROW_H, bar, split);
        } else if (mode == M_OUTLINE) {
            fillSplit(ctx, x1, top, x2, top + 1, bar, split);
            fillSplit(ctx, x1, top + ROW_H - 1, x2, top + ROW_H, bar, split);
            fillSplit(ctx, x1, top, x1 + 1, top + ROW_H, bar, split);
            fillSplit(ctx, x2 - 1, top, x2, top + ROW_H, bar, split);
        }
    }

    /** Fill with optional chromatic split. */
    private void fillSplit(HudRectBatch batch, int x1, int y1, int x2, int y2, int color, int split) {
        // The two tinted ghosts are drawn first, shifted split px each way, so the true-colour
        // rect drawn last lies on top of them.
        if (split > 0) {
            batch.rect(x1 - split, y1, x2 - split, y2, tint(color, 0.45f, true));
            batch.rect(x1 + split, y1, x2 + split, y2, tint(color, 0.45f, false));
        }
        batch.rect(x1, y1, x2, y2, color);
    }

    private void fillSplit(class_332 ctx, int x1, int y1, int x2, int y2, int color, int split) {
        // Mirrors the batch version, with method_25294 taking the place of batch.rect.
        if (split > 0) {
            ctx.method_25294(x1 - split, y1, x2 - split, y2, tint(color, 0.45f, true));
            ctx.method_25294(x1 + split, y1, x2 + split, y2, tint(color, 0.45f, false));
        }
        ctx.method_25294(x1, y1, x2, y2, color);
    }

    /** Text with optional chromatic split (glitch rows only). */
    private void drawTextSplit(class_332 ctx, class_327 tr, String s, int x, int y, int color, int split) {
        // Ghost copies use a 0.5 alpha factor, slightly stronger than the 0.45 used for fills.
        if (split > 0) {
            ctx.method_25303(tr, s, x - split, y, tint(color, 0.5f, true));
            ctx.method_25303(tr, s, x + split, y, tint(color, 0.5f, false));
        }
        ctx.method_25303(tr, s, x, y, color);
    }

    /**
     * Glitch: while entering/exiting, the whole row jitters, splits into warm/cool
     * chromatic copies and occasionally dims. Re-rolls every GLITCH_STEP_MS for the
     * flicker; the effect fades out as the row settles.
     */
    private void glitchRow(class_332 ctx, class_327 tr, Row r, int x, int top, int w, int sep,
                           int mode, int bg, int bar, int txt, float back, float fade) {
        // All rows share one 45 ms time bucket, and adding r.order gives each row its own seed
        // within that bucket.
        long step = System.currentTimeMillis() / GLITCH_STEP_MS;
        int mix = (int) (step * 31L) + (int) (r.order * 7L);
        // hash returns [0,1), so jx lies within plus or minus 14 * back px and jy within plus or
        // minus 7 * back px.
        int jx = Math.round((hash(mix) - 0.5f) * 2f * GLITCH_AMP * back); // whole-row horizontal jitter
        int jy = Math.round((hash(mix + 101) - 0.5f) * GLITCH_AMP * back); // brief vertical displacement
        // occasionally the whole row drops out for a frame (dim, not gone, so the name stays visible)
        float drop = hash(mix + 7717) < GLITCH_DROPOUT ? 0.35f : 1f;
        // With drop 0.35 and back 1 this gives 0.35; at back 0 it is 1, so a settled row is never
        // dimmed.
        float dropMul = 1f - back * (1f - drop);
        // At the start of a transition (back 1) the split is 6 px, and it rounds down to 0 as the
        // row settles.
        int ch = Math.round(back * GLITCH_CHROMA); // channel split fades as it settles

        int rowX = x + jx, rowY = top + jy;
        // background with jitter + chroma...
        drawRowBg(ctx, rowX, rowY, w, sep, mode, mulAlpha(bg, dropMul), mulAlpha(bar, dropMul), ch);
        // ...then the name with the same offset and split.
        drawTextSplit(ctx, tr, r.text, rowX + 2, rowY + 1, mulAlpha(txt, dropMul), ch);
    }

    // -------------------------------------------------------------------------
    // Timing & easing (pure functions of animation progress + wall-clock dt)
    // -------------------------------------------------------------------------

    private float elapsed() {
        // Returns seconds since the previous call and advances lastNanos, so it must run exactly
        // once per render.
        long now = System.nanoTime();
        if (lastNanos == 0L) {
            lastNanos = now;
            // Without a previous timestamp, one nominal 60 fps frame is used.
            return 1f / 60f;
        }
        float dt = (now - lastNanos) / 1e9f;
        lastNanos = now;
        if (dt > 1f) { // long stall (world change, lag spike): don't catch up
            state.clear();
            rows.clear();
            return 1f / 60f;
        }
        // A gap between 0.1 s and 1 s advances the animation only as far as 0.1 s would, and a
        // negative difference yields 0.
        return Math.max(0f, Math.min(0.1f, dt));
    }

    /** Framerate-independent exponential approach toward {@code target}. */
    private static float approach(float current, float target, float dt, float dur) {
        // With no duration the value jumps straight to its target, matching the instant rate of 1
        // used for anim.
        if (dur <= 0.0001f) return target;
        if (dt <= 0f) return current;
        // Time constant is 0.35 * dur; for dur 0.22 and dt 0.016, t = 1 - e^(-0.208), about 0.19
        // of the remaining gap per frame.
        float t = 1f - (float) Math.exp(-dt / (dur * 0.35f));
        float out = current + (target - current) * t;
        // Snapping once within 0.05 px ends the otherwise endless exponential creep toward the
        // slot.
        return Math.abs(target - out) < 0.05f ? target : out;
    }

    // Out-of-range style ids fall back to Glide.
    private static int clampStyle(int v) {
        return (v >= 0 && v <= A_NONE) ? v : A_GLIDE;
    }

    private static float motion(int style, float p) {
        return style == A_BOUNCE ? outBack(p) : outCubic(p);
    }

    /**
     * Input is clamped first; 0.5 maps to 0.875, so motion is fast early and slow near the end.
     */
    private static float outCubic(float t) {
        t = clamp01(t);
        float i = 1 - t;
        return 1 - i * i * i;
    }

    /** Back-out easing with overshoot, used by the Bounce style. */
    private static float outBack(float t) {
        t = clamp01(t);
        // Returns 0 at t = 0 and 1 at t = 1, rising above 1 in between to produce the overshoot.
        float c1 = 1.70158f, c3 = c1 + 1f;
        float i = t - 1f;
        return 1f + c3 * i * i * i + c1 * i * i;
    }

    private static float hash(int seed) {
        // Multiply and xor-shift mixing of the seed; the top 24 bits divided by 2^24 give a float
        // in [0,1).
        int h = seed * 0x9E3779B1;
        h ^= h >>> 15;
        h *= 0x85EBCA6B;
        h ^= h >>> 13;
        return (h >>> 8) / 16777216f;
    }

    // -------------------------------------------------------------------------
    // Colour helpers (operate on packed ARGB)
    // -------------------------------------------------------------------------

    private static int withAlpha(int rgb, int a) {
        // Alpha is clamped to 0..255, and only the low 24 bits of rgb are kept.
        return (Math.max(0, Math.min(255, a)) << 24) | (rgb & 0xFFFFFF);
    }

    private static int mulAlpha(int argb, float f) {
        // Scales the existing alpha by f clamped to [0,1] and leaves the colour channels
        // unchanged.
        int a = Math.round(((argb >>> 24) & 0xFF) * clamp01(f));
        return (a << 24) | (argb & 0xFFFFFF);
    }

    /** Push the channels for a warm (red) or cool (cyan) ghost. */
    private static int tint(int color, float alphaMul, boolean warm) {
        // Alpha is scaled by alphaMul; the channels are then pushed toward red or cyan.
        int a = Math.max(0, Math.min(255, (int) (((color >>> 24) & 0xFF) * alphaMul)));
        int r = (color >> 16) & 0xFF, g = (color >> 8) & 0xFF, b = color & 0xFF;
        if (warm) {
            // White becomes min(255, 331 + 45) = 255 red with green and blue at 63.
            r = Math.min(255, (int) (r * 1.3f) + 45);
            g = (int) (g * 0.25f);
            b = (int) (b * 0.25f);
        } else {
            r = (int) (r * 0.25f);
            g = Math.min(255, (int) (g * 1.1f) + 25);
            b = Math.min(255, (int) (b * 1.3f) + 45);
        }
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    private static float clamp01(float v) {
        return v < 0f ? 0f : v > 1f ? 1f : v;
    }

    private static int clampByte(int v) {
        return v < 0 ? 0 : v > 255 ? 255 : v;
    }

    private double sd(String id, double def) {
        Setting s = getSetting(id);
        // A missing setting yields the supplied default rather than failing.
        return s != null ? s.value : def;
    }

    private int si(String id, int def) {
        // Rounds rather than truncates, so a stored 1.6 reads as 2.
        return (int) Math.round(sd(id, def));
    }

    private boolean sb(String id, boolean def) {
        // Values of 0.5 and above count as true.
        return sd(id, def ? 1 : 0) >= 0.5;
    }
}
