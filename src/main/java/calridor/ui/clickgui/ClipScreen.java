/*
 * Draws a two-column clip browser each frame: a scrollable list of saved voice clips on the left
 * with a clip-now button and a live buffer readout, and details for the selected clip on the
 * right. Every frame rebuilds the `hits` list in drawing order, recording each button's, row's or
 * label's rectangle, tooltip and actions, and clicks are later resolved against that list. The
 * layout fields are recomputed at the start of each frame and read by every section. Selection,
 * scroll, the flagged-only filter and the two armed-confirm paths live in instance fields across
 * frames, while the ffmpeg probe result is shared statically between screen instances.
 */
package calridor.ui.clickgui;

import java.awt.Color;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

import calridor.CalridorClient;
import calridor.module.client.SVClip;
import calridor.util.ChatUtil;
import calridor.util.Ffmpeg;
import calridor.voice.ClipLibrary;
import calridor.voice.ClipTranscriber;
import calridor.voice.Transcriber;
import calridor.voice.VoiceClipRecorder;

// a screen for whatever simple voice chat said recently. left is the clip list,
// right is the selected clip's details, bottom left is what is sitting in the
// buffer right now.
public class ClipScreen extends class_437 {

    /**
     * Clickable region rebuilt each frame; `left` and `right` are the actions for the two mouse
     * buttons, and either may be null so the region only shows a tooltip or swallows the click.
     */
    private record Hit(float x, float y, float w, float h, String tip, Runnable left, Runnable right) {
        boolean contains(double px, double py) { return px >= x && px <= x + w && py >= y && py <= y + h; }
    }

    /**
     * Column widths and spacing in pixels; the full block is 300 + 10 + 264 = 574 wide, and
     * header, footer and layout all derive from these.
     */
    private static final int LEFT_W = 300, RIGHT_W = 264, GAP = 10, PAD = 8;
    /**
     * Each list row takes ROW_H + ROW_GAP = 29 pixels, the step used for both scroll limits and
     * keyboard scrolling.
     */
    private static final int HEAD_H = 32, TOP_BAR = 3, HDR_H = 16, ROW_H = 26, ROW_GAP = 3;
    private static final int BTN_H = 16, LINE_H = 10, READOUT_H = 26, FOOT_H = 16;

    private static final int TXT_MAIN = 0xFFECECF2;
    private static final int TXT_DIM = 0xFF9A9AAB;
    private static final int TXT_FAINT = 0xFF5F5F6D;
    private static final int TXT_ON_ACCENT = 0xFF17101A;
    private static final int SHELL = new Color(14, 12, 17, 168).getRGB();
    private static final int ROW_BG = new Color(22, 19, 26, 200).getRGB();
    private static final int ROW_HOVER = new Color(36, 30, 42, 200).getRGB();
    private static final int ROW_SELECTED = new Color(48, 38, 54, 220).getRGB();
    private static final int LINE = new Color(255, 255, 255, 36).getRGB();
    private static final int BTN_BG = new Color(34, 28, 38, 200).getRGB();
    private static final int BTN_HOVER = new Color(54, 44, 60, 246).getRGB();
    private static final int WARN_RED = 0xFFFF7B72;
    private static final int DELETE_RED = new Color(190, 40, 46).getRGB();
    private static final int DELETE_RED_HOVER = new Color(222, 58, 64).getRGB();

    /**
     * Null until the background probe finishes, so readers treat null as unknown; volatile so the
     * render thread sees the probe thread's write.
     */
    private static volatile Boolean ffmpegAvailable;

    private final class_437 parent;
    /**
     * Filled during drawing and read by the click handler, so clicks always act on what the last
     * frame drew.
     */
    private final List<Hit> hits = new ArrayList<>();

    /**
     * Pixel positions recomputed by layout() every frame from the current screen size; all drawing
     * and hit tests read them.
     */
    private int colX, rightX, headY, bodyTop, bodyBot, listTop, listBot;
    private int clipY, readoutY, footY;
    /**
     * Scroll offset of the clip list in pixels, kept within 0..maxScroll by list() each frame and
     * by the wheel handler.
     */
    private float scroll, maxScroll;
    private int mx, my;
    private String hoverTip;

    /**
     * Identified by file path rather than index, so the selection survives list reordering; it
     * simply matches nothing if the file vanishes.
     */
    private Path selected;
    private boolean flaggedOnly;

    // two clicks to delete or transcribe. the first click arms it.
    private Path pendingDelete;
    /**
     * Set by the row right-click or the TRANSCRIBE button when more than one pass is needed; any
     * row left-click or keyboard move clears both armed paths.
     */
    private Path pendingRetro;

    /**
     * With no parent, closing passes null to method_1507.
     */
    public ClipScreen() { this(null); }

    public ClipScreen(class_437 parent) {
        super(class_2561.method_43470("SVClip"));
        this.parent = parent;
    }

    /**
     * Rescans the clip library every time this runs, and starts the ffmpeg probe only the first
     * time overall.
     */
    @Override protected void method_25426() { super.method_25426(); ClipLibrary.get().refresh(); probeFfmpeg(); }
    @Override public boolean method_25421() { return false; }

    /**
     * Looks the module up by name on each call; returns null when the client or module manager is
     * missing or the entry is not an SVClip, and callers treat null as disabled.
     */
    private SVClip module() {
        if (CalridorClient.getInstance() == null || CalridorClient.getInstance().getModuleManager() == null) return null;
        calridor.module.Module mod = CalridorClient.getInstance().getModuleManager().getModule("SVClip");
        return mod instanceof SVClip clip ? clip : null;
    }

    /**
     * Unreadable clips are never treated as flagged, so meta() is only consulted for readable
     * ones.
     */
    private static boolean flagged(ClipLibrary.SavedClip clip) {
        return clip.readable() && clip.meta().flagged();
    }

    /**
     * Without the filter this returns the library's own list; with it, a new filtered list is
     * built each call.
     */
    private List<ClipLibrary.SavedClip> visible() {
        List<ClipLibrary.SavedClip> all = ClipLibrary.get().clips();
        if (!flaggedOnly) return all;

        List<ClipLibrary.SavedClip> out = new ArrayList<>();
        for (ClipLibrary.SavedClip clip : all) if (flagged(clip)) out.add(clip);
        return out;
    }

    // whether ffmpeg can be found. looked up once on a background thread and
    // remembered.
    private static void probeFfmpeg() {
        // Once any result is stored, later screen openings skip the probe entirely.
        if (ffmpegAvailable != null) return;
        // Runs Ffmpeg.find() off the render thread; as a daemon it will not keep the process
        // alive.
        Thread thread = new Thread(() -> ffmpegAvailable = Ffmpeg.find() != null, "calridor-svclip-probe");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Read per call so a theme change shows up on the next frame.
     */
    private int ac() { return Theme.current.accent.getRGB(); }

    /**
     * Draws one frame; the order matters because each section adds hits that later ones can
     * overlap and the tooltip must be drawn last.
     */
    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        // Clearing hits and hoverTip here stops regions and tips from the previous frame from
        // lingering.
        mx = mouseX; my = mouseY; hoverTip = null; hits.clear();
        layout();
        ctx.method_25294(0, 0, field_22789, field_22790, -1442511606);

        List<ClipLibrary.SavedClip> clips = visible();
        header(ctx, clips);
        list(ctx, clips);
        details(ctx, clips);
        footer(ctx);
        tooltip(ctx);
    }

    /**
     * Worked example at 854×480: block 574, colX = 140, rightX = 450; bodyH =
     * clamp(480-32-10-16-46 = 376) to 360; headY = 31, bodyTop = 73, bodyBot = 433, listTop = 93,
     * clipY = 383, readoutY = 403, listBot = 377.
     */
    private void layout() {
        int block = LEFT_W + GAP + RIGHT_W;
        // Centres the block, but never closer than PAD to the left edge on narrow screens.
        colX = Math.max(PAD, (field_22789 - block) / 2);
        rightX = colX + LEFT_W + GAP;
        // Body height is kept between 200 and 360 whatever the screen height.
        int bodyH = Math.max(200, Math.min(360, field_22790 - HEAD_H - 10 - FOOT_H - 46));
        headY = Math.max(12, (field_22790 - (HEAD_H + 10 + bodyH + FOOT_H)) / 2);
        bodyTop = headY + HEAD_H + 10;
        bodyBot = bodyTop + bodyH;
        footY = bodyBot + 6;
        listTop = bodyTop + HDR_H + 4;

        // Reserves the bottom of the body for the clip/action button row plus the readout, so the
        // list ends 6 pixels above the buttons.
        int rightBase = READOUT_H + BTN_H + PAD;
        clipY = bodyBot - rightBase;

        readoutY = clipY + BTN_H + 4;
        listBot = clipY - 6;
    }

    private void header(class_332 ctx, List<ClipLibrary.SavedClip> clips) {
        int headW = LEFT_W + GAP + RIGHT_W;
        shadow(ctx, colX, headY, headW, HEAD_H);
        rect(ctx, colX, headY, headW, HEAD_H, SHELL);
        border(ctx, colX, headY, headW, HEAD_H, LINE);
        rect(ctx, colX, headY, headW, TOP_BAR, ac());

        SVClip module = module();
        // Vertically centres 18-pixel pills in the space under the accent bar.
        float by = headY + TOP_BAR + 5.5f;
        float x = colX + PAD;

        String title = "SVCLIP";
        int pillW = field_22793.method_1727(title) + 22;
        rect(ctx, x, by, pillW, 18, ac());
        text(ctx, title, x + (pillW - field_22793.method_1727(title)) / 2f, by + 5, TXT_ON_ACCENT);
        add(new Hit(x, by, pillW, 18, "Voice chat clips in " + ClipLibrary.dir(), null, null));
        x += pillW + 8;

        String count = clips.size() + (clips.size() == 1 ? " clip" : " clips");
        int countW = field_22793.method_1727(count) + 16;
        rect(ctx, x, by, countW, 18, BTN_BG);
        text(ctx, count, x + 8, by + 5, TXT_DIM);
        add(new Hit(x, by, countW, 18, "Saved in " + ClipLibrary.dir(), null, null));

        String close = "CLOSE";
        int closeW = field_22793.method_1727(close) + 18;
        float closeX = colX + headW - PAD - closeW;
        button(ctx, closeX, by, closeW, 18, close, BTN_BG, BTN_HOVER, TXT_MAIN,
                "Back to the game", this::method_25419);

        // status line between the count and the close button; drawn in the
        // warning colour when voice chat is missing.
        String status = module == null ? "module disabled" : module.statusLine();
        // Width left between the count pill and the close button, 10 pixels of margin each side;
        // fit() trims the status to it.
        float statusW = (colX + headW - PAD - closeW - 10) - (x + countW);
        text(ctx, fit(status, (int) statusW), x + countW + 10, by + 5,
                module != null && module.voiceAvailable() ? TXT_FAINT : WARN_RED);
    }

    /**
     * Draws the left panel and also the clip button and readout, which sit inside it under the
     * list.
     */
    private void list(class_332 ctx, List<ClipLibrary.SavedClip> clips) {
        rect(ctx, colX, bodyTop, LEFT_W, bodyBot - bodyTop, SHELL);
        border(ctx, colX, bodyTop, LEFT_W, bodyBot - bodyTop, LINE);

        text(ctx, "CLIPS", colX + PAD, bodyTop + 5, TXT_DIM);
        // The button widens to its current label, with a floor of 52 pixels.
        float filterW = Math.max(52f, field_22793.method_1727(flaggedOnly ? "FLAGGED  ON" : "FLAGGED ONLY") + 14f);
        float filterX = colX + LEFT_W - PAD - filterW;
        if (ClipLibrary.get().scanning()) {
            String scanning = "scanning...";
            text(ctx, scanning, filterX - 6 - field_22793.method_1727(scanning), bodyTop + 5, TXT_FAINT);
        }
        // Toggling the filter resets scroll and selection since positions in the old list no
        // longer apply.
        button(ctx, filterX, bodyTop + 1, filterW, 12,
                flaggedOnly ? "FLAGGED  ON" : "FLAGGED ONLY",
                flaggedOnly ? ROW_SELECTED : BTN_BG,
                BTN_HOVER,
                flaggedOnly ? TXT_MAIN : TXT_DIM,
                flaggedOnly ? "Show every clip again" : "Show only the clips a match was cut for",
                () -> { flaggedOnly = !flaggedOnly; scroll = 0; selected = null; });
        rect(ctx, colX + PAD, bodyTop + HDR_H, LEFT_W - PAD * 2, 1, LINE);

        // Example: 10 clips give total 290; with a list height of 284 maxScroll is 6.
        float total = clips.isEmpty() ? 0 : clips.size() * (ROW_H + ROW_GAP);
        maxScroll = Math.max(0, total - (listBot - listTop));
        // Clamped every frame because the list can shrink after a delete, a filter change or a
        // rescan.
        if (scroll > maxScroll) scroll = maxScroll;
        if (scroll < 0) scroll = 0;

        if (clips.isEmpty()) {
            String line1 = flaggedOnly ? "No flagged clips." : "No clips yet.";
            String line2 = flaggedOnly ? "Turn on SVClip detection to have them saved for you."
                    : "Press the Clip Now key after somebody talks.";
            text(ctx, line1, colX + LEFT_W / 2f - field_22793.method_1727(line1) / 2f, listTop + 18, TXT_FAINT);
            text(ctx, line2, colX + LEFT_W / 2f - field_22793.method_1727(line2) / 2f, listTop + 32, TXT_FAINT);
        }

        // the rows get a scissor so a long list clips at the panel edge instead of
        // sliding over the divider and the clip buttons below it.
        pushScissor(ctx, colX, listTop, LEFT_W, listBot - listTop);
        // Rows start above listTop by the scroll amount; only rows overlapping the visible band
        // are drawn and registered.
        float y = listTop - scroll;
        for (ClipLibrary.SavedClip clip : clips) {
            if (y + ROW_H >= listTop && y <= listBot) row(ctx, clip, y);
            y += ROW_H + ROW_GAP;
        }
        popScissor(ctx);

        if (maxScroll > 0) {
            // The thumb height is proportional to the visible share with a 12-pixel minimum; in
            // the 10-clip example it is 284 × 284/290 ≈ 278, and its position runs from listTop at
            // scroll 0 to the bottom at maxScroll.
            float frac = (listBot - listTop) / total;
            float barH = Math.max(12, (listBot - listTop) * frac);
            float barY = listTop + (scroll / maxScroll) * ((listBot - listTop) - barH);
            rect(ctx, colX + LEFT_W - 4, barY, 3, barH, LINE);
        }

        clipButton(ctx);
        readout(ctx);
    }

    /**
     * Draws one row and registers its hit: left-click selects and disarms both confirms,
     * right-click selects and arms delete for this clip.
     */
    private void row(class_332 ctx, ClipLibrary.SavedClip clip, float y) {
        boolean isSelected = clip.file().equals(selected);
        // Hover is limited to the visible part of the row so a half-scrolled row does not react
        // outside the list band.
        boolean hovered = mx >= colX + PAD && mx <= colX + LEFT_W - PAD
                && my >= Math.max(y, listTop) && my <= Math.min(y + ROW_H, listBot);
        rect(ctx, colX + PAD, y, LEFT_W - PAD * 2, ROW_H,
                isSelected ? ROW_SELECTED : (hovered ? ROW_HOVER : ROW_BG));
        if (isSelected) rect(ctx, colX + PAD, y, 2, ROW_H, ac());

        // flagged clips get a red stripe down the right edge of the row.
        int sideX = colX + LEFT_W - PAD;
        // Leaves 12 extra pixels for the red stripe when the clip is flagged.
        String name = fit(clip.name(), LEFT_W - PAD * 2 - 16 - (flagged(clip) ? 12 : 0));
        text(ctx, name, colX + PAD + 8, y + 4, clip.readable() ? TXT_MAIN : TXT_FAINT);
        if (flagged(clip)) rect(ctx, sideX - 6, y + 4, 3, ROW_H - 8, DELETE_RED);

        String meta;
        if (!clip.readable()) {
            meta = "not a clip this build can read";
        } else {
            ClipLibrary.ClipMeta info = clip.meta();
            meta = info.created().isEmpty()
                    ? ClipLibrary.size(clip.size()) : info.created();
            meta += "  \u00b7  " + ClipLibrary.size(clip.size());
            if (info.duration() > 0) meta += "  \u00b7  " + ClipLibrary.duration(info.duration());
            int speakers = info.speakers().size();
            meta += "  \u00b7  " + (speakers == 1 ? "1 speaker" : speakers + " speakers");
            if (info.flagged()) meta += "  \u00b7  matched " + info.flag();
        }
        text(ctx, fit(meta, LEFT_W - PAD * 2 - 16), colX + PAD + 8, y + 14, TXT_DIM);

        // Tooltip lines are separated by "\n" and split again in tooltip().
        String tip = clip.file().toString() + (clip.readable() ? "\nRight-click to delete" : "");
        if (flagged(clip)) {
            tip = "Matched: " + clip.meta().flag()
                    + "\nA recogniser thought it heard this. Listen before you act on it.\n" + tip;
        }
        // addInList trims the region to the list band, so clicks on the part hidden by the scissor
        // do nothing.
        addInList(new Hit(colX + PAD, y, LEFT_W - PAD * 2, ROW_H, tip,
                () -> { selected = clip.file(); pendingDelete = null; pendingRetro = null; },
                () -> { selected = clip.file(); pendingDelete = clip.file(); }));
    }

    /**
     * The button is drawn accent-coloured only when the module reports voice chat available; its
     * action still calls clipNow() whenever the module exists.
     */
    private void clipButton(class_332 ctx) {
        SVClip module = module();
        boolean ready = module != null && module.voiceAvailable();
        String label = module != null && module.exporting() ? "WRITING CLIP..." : "CLIP NOW";
        float w = LEFT_W - PAD * 2;
        int base = ready ? ac() : BTN_BG;
        // Hover colour moves each channel 15% towards 255; see lighten().
        int hover = ready ? lighten(ac(), 0.15f) : BTN_HOVER;
        int text = ready ? TXT_ON_ACCENT : TXT_DIM;
        button(ctx, colX + PAD, clipY, w, BTN_H, label, base, hover, text,
                ready ? "Save the last " + VoiceClipRecorder.get().seconds()
                    + "s of voice chat" : "Simple Voice Chat 2.6+ is not installed",
                () -> { if (module != null) module.clipNow(); });
    }

    // the live readout: the people talking now and how much of each is buffered.
    private void readout(class_332 ctx) {
        // Shows at most four speakers with rounded seconds, then a "+n" count of the rest; for 6
        // speakers it reads four entries then " +2".
        SVClip module = module();
        String head = "in buffer:";
        text(ctx, head, colX + PAD, readoutY, TXT_DIM);

        String body;
        if (module == null) body = "module disabled";
        else if (!module.voiceAvailable()) body = "no voice chat";
        else {
            List<VoiceClipRecorder.Speech> speech = module.speech();
            if (speech.isEmpty()) body = "nobody talking";
            else {
                StringBuilder sb = new StringBuilder();
                int shown = Math.min(4, speech.size());
                for (int i = 0; i < shown; i++) {
                    if (i > 0) sb.append(", ");
                    VoiceClipRecorder.Speech s = speech.get(i);
                    sb.append(s.name()).append(' ').append(String.format(Locale.ROOT, "%.0fs", s.seconds()));
                }
                if (speech.size() > shown) sb.append(" +").append(speech.size() - shown);
                body = sb.toString();
            }
            // The wav note appears only once the probe has finished and found nothing; while it
            // runs nothing is shown.
            if (ffmpegAvailable != null && !ffmpegAvailable) body += "   (no ffmpeg: clips save as wav)";
        }
        text(ctx, fit(body, LEFT_W - PAD * 2), colX + PAD, readoutY + LINE_H, TXT_MAIN);
    }

    /**
     * Right panel: metadata fields stacked downward from the header line, then the action buttons
     * anchored at clipY to line up with the left panel's clip button.
     */
    private void details(class_332 ctx, List<ClipLibrary.SavedClip> clips) {
        rect(ctx, rightX, bodyTop, RIGHT_W, bodyBot - bodyTop, SHELL);
        border(ctx, rightX, bodyTop, RIGHT_W, bodyBot - bodyTop, LINE);
        text(ctx, "DETAILS", rightX + PAD, bodyTop + 5, TXT_DIM);
        rect(ctx, rightX + PAD, bodyTop + HDR_H, RIGHT_W - PAD * 2, 1, LINE);

        // Looked up in the currently visible list, so a selection hidden by the filter shows as no
        // selection.
        ClipLibrary.SavedClip clip = selectedClip(clips);
        float y = bodyTop + HDR_H + 6;
        if (clip == null) {
            String line = clips.isEmpty() ? "Nothing clipped yet." : "Select a clip on the left.";
            text(ctx, line, rightX + PAD, y + 6, TXT_FAINT);
            return;
        }

        String name = fit(clip.name(), RIGHT_W - PAD * 2);
        text(ctx, name, rightX + PAD, y, TXT_MAIN);
        y += 12;

        ClipLibrary.ClipMeta info = clip.meta();
        // With no metadata only the warning is shown, but the buttons are still drawn below.
        if (info == null) {
            text(ctx, "This zip has no clip description.", rightX + PAD, y, WARN_RED);
        } else {
            y = field(ctx, y, "taken", info.created());
            y = field(ctx, y, "length", String.format(Locale.ROOT, "%.1fs clip, %.1fs of speech",
                    info.duration(), info.speech()));
            y = field(ctx, y, "server", info.server());
            y = field(ctx, y, "dimension", info.dimension());
            y = field(ctx, y, "source", info.source());
            if (info.hasTranscript()) y = field(ctx, y, "transcript", info.transcript());
            if (info.flagged()) {
                y = field(ctx, y, "matched", info.flag());
                // Drawn 2 pixels up to sit tight under the matched field, then y advances 8 more.
                text(ctx, fit("A recogniser thought it heard this. Listen before acting on it.",
                        RIGHT_W - PAD * 2), rightX + PAD, y - 2, WARN_RED);
                y += 8;
            }

            y += 2;
            text(ctx, "SPEAKERS", rightX + PAD, y, TXT_DIM);
            y += 12;
            if (info.speakers().isEmpty()) {
                text(ctx, "none listed", rightX + PAD, y, TXT_FAINT);
                y += LINE_H;
            }
            // Rows allowed before the buttons area, never fewer than 2; example with y = 171 and
            // clipY = 383 gives (383 - 96 - 171) / 10 = 11 rows.
            int maxRows = Math.max(2, (int) ((clipY - 96 - y) / LINE_H));
            int shown = Math.min(maxRows, info.speakers().size());
            for (int i = 0; i < shown; i++) {
                ClipLibrary.Speaker speaker = info.speakers().get(i);
                String label = speaker.name() + (speaker.self() ? " (you)" : "");
                text(ctx, fit(label, RIGHT_W - PAD * 2 - 44), rightX + PAD, y, TXT_MAIN);
                String seconds = String.format(Locale.ROOT, "%.1fs", speaker.seconds());
                text(ctx, seconds, rightX + RIGHT_W - PAD - field_22793.method_1727(seconds), y, TXT_FAINT);
                y += LINE_H;
            }
            if (info.speakers().size() > shown) {
                text(ctx, "+" + (info.speakers().size() - shown) + " more", rightX + PAD, y, TXT_FAINT);
            }
        }

        buttons(ctx, clip);
    }

    /**
     * Draws a key in a 62-pixel label column with its value trimmed to the rest, and returns the
     * next line's y so calls can be chained.
     */
    private float field(class_332 ctx, float y, String key, String value) {
        int labelW = 62;
        text(ctx, key, rightX + PAD, y, TXT_FAINT);
        text(ctx, fit(value, RIGHT_W - PAD * 2 - labelW), rightX + PAD + labelW, y, TXT_MAIN);
        return y + LINE_H;
    }

    /**
     * Two 119-pixel columns, (264 - 16 - 10) / 2; the second row holds transcribe plus folder, or
     * folder alone at full width when transcription is not offered.
     */
    private void buttons(class_332 ctx, ClipLibrary.SavedClip clip) {
        float w = (RIGHT_W - PAD * 2 - GAP) / 2f;
        float y = clipY;
        button(ctx, rightX + PAD, y, w, BTN_H, "OPEN CLIP",
                BTN_BG, BTN_HOVER, TXT_MAIN, "Open the zip with your system's default app",
                () -> open(clip.file()));
        deleteButton(ctx, clip, y, rightX + PAD + w + GAP, w);

        y += BTN_H + 4;
        boolean readable = clip.readable();
        // Offered only for readable clips whose metadata has no transcript yet.
        boolean canTranscribe = readable && !clip.meta().hasTranscript();
        if (canTranscribe) {
            retroButton(ctx, clip, y, rightX + PAD, w);
            folderButton(ctx, y, rightX + PAD + w + GAP, w);
        } else {
            folderButton(ctx, y, rightX + PAD, RIGHT_W - PAD * 2);
        }
    }

    private void folderButton(class_332 ctx, float y, float x, float w) {
        button(ctx, x, y, w, BTN_H, "OPEN FOLDER",
                BTN_BG, BTN_HOVER, TXT_MAIN, "Open " + ClipLibrary.dir(),
                () -> open(ClipLibrary.dir()));
    }

    // arms on the first click, deletes on the second.
    private void deleteButton(class_332 ctx, ClipLibrary.SavedClip clip, float y, float x, float w) {
        // Armed only when pendingDelete matches this exact file, so arming one clip never arms
        // another.
        boolean armed = clip.file().equals(pendingDelete);
        if (armed) {
            button(ctx, x, y, w, BTN_H, "CONFIRM DELETE", DELETE_RED, DELETE_RED_HOVER, TXT_MAIN,
                    "Click again to delete this clip", () -> {
                        ClipLibrary.get().delete(clip.file());
                        // Clears the selection only if the deleted clip is still the selected one.
                        if (clip.file().equals(selected)) selected = null;
                        pendingDelete = null;
                    });
            return;
        }
        button(ctx, x, y, w, BTN_H, "DELETE", BTN_BG, BTN_HOVER, TXT_DIM,
                "Delete this clip (asks once)", () -> pendingDelete = clip.file());
    }

    private void retroButton(class_332 ctx, ClipLibrary.SavedClip clip, float y, float x, float w) {
        // While any transcription runs the button has no action, but its hit still consumes the
        // click.
        if (ClipTranscriber.busy()) {
            button(ctx, x, y, w, BTN_H, "TRANSCRIBING...", BTN_BG, BTN_BG, TXT_DIM,
                    "A clip is being transcribed right now", null);
            return;
        }
        // Multi-pass jobs need a confirming second click; a single pass starts on the first click.
        int passes = ClipTranscriber.passesFor(clip);
        Transcriber provider = module() == null ? null : module().provider();
        String tip = passes + (passes == 1 ? " recognition pass" : " recognition passes")
                + " through the " + (provider == null ? "selected" : provider.name())
                + " provider" + (passes > 1 ? " - this takes a while" : "");
        if (clip.file().equals(pendingRetro)) {
            button(ctx, x, y, w, BTN_H, "CONFIRM", BTN_HOVER, BTN_HOVER, TXT_MAIN,
                    "Click again to transcribe this clip", () -> { pendingRetro = null; transcribe(clip); });
            return;
        }
        button(ctx, x, y, w, BTN_H, "TRANSCRIBE", BTN_BG, BTN_HOVER, TXT_MAIN, tip,
                passes > 1 ? (() -> pendingRetro = clip.file()) : () -> transcribe(clip));
    }

    /**
     * Hands the clip name to the module with ChatUtil::send as the callback; does nothing when the
     * module is null.
     */
    private void transcribe(ClipLibrary.SavedClip clip) {
        SVClip module = module();
        if (module == null) return;
        module.retroTranscript(clip.name(), ChatUtil::send);
    }

    /**
     * Linear search by path; null when nothing is selected or the path is no longer in the list.
     */
    private ClipLibrary.SavedClip selectedClip(List<ClipLibrary.SavedClip> clips) {
        if (selected == null) return null;
        for (ClipLibrary.SavedClip clip : clips) if (clip.file().equals(selected)) return clip;
        return null;
    }

    /**
     * Any failure from method_60932 is swallowed, so a path that cannot be opened leaves the
     * screen as it was.
     */
    private void open(Path path) {
        try { class_156.method_668().method_60932(path); }
        catch (Throwable ignored) { }
    }

    /**
     * Separator used to split tooltip text into lines.
     */
    private static final String NL2 = "\n";

    /**
     * The missing-voice-chat message takes priority over the disabled-module message only when the
     * module exists; a null module gets the disabled message.
     */
    private void footer(class_332 ctx) {
        SVClip module = module();
        String hint;
        if (module != null && !module.voiceAvailable()) hint = "Simple Voice Chat 2.6+ is not installed - clipping stays idle until it is.";
        else if (module == null) hint = "The SVClip module is off; enable it to keep a buffer running.";
        else hint = "The buffer lives in memory only and is written when you clip. Right-click a clip to delete it.";
        text(ctx, fit(hint, LEFT_W + GAP + RIGHT_W), colX, footY, TXT_FAINT);
    }

    /**
     * Registers a hit and, if the mouse is inside and the tip is non-empty, makes it the tooltip;
     * later hits override earlier ones, matching draw order.
     */
    private void add(Hit hit) {
        if (hit == null) return;
        hits.add(hit);
        if (hit.tip() != null && !hit.tip().isEmpty() && hit.contains(mx, my)) hoverTip = hit.tip();
    }

    /**
     * Clamps a row's hit rectangle to listTop..listBot and drops it when under 2 pixels remain
     * visible.
     */
    private void addInList(Hit hit) {
        if (hit == null) return;
        float top = Math.max(hit.y(), listTop);
        float bot = Math.min(hit.y() + hit.h(), listBot);
        if (bot - top < 2) return;
        add(new Hit(hit.x(), top, hit.w(), bot - top, hit.tip(), hit.left(), hit.right()));
    }

    /**
     * Draws a centred label (text height taken as 8) and registers the action for left-click only.
     */
    private void button(class_332 ctx, float x, float y, float w, float h, String label,
                        int base, int hover, int textColor, String tip, Runnable action) {
        boolean hovered = mx >= x && mx <= x + w && my >= y && my <= y + h;
        rect(ctx, x, y, w, h, hovered ? hover : base);
        border(ctx, x, y, w, h, LINE);
        text(ctx, label, x + (w - field_22793.method_1727(label)) / 2f, y + (h - 8) / 2f, textColor);
        add(new Hit(x, y, w, h, tip, action, null));
    }

    /**
     * Walks hits from last to first so the region drawn on top wins; a hit with no action for that
     * button still returns true and stops the search.
     */
    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        boolean right = (click.method_74245() == 1);
        for (int i = hits.size() - 1; i >= 0; i--) {
            Hit hit = hits.get(i);
            if (hit.contains(click.comp_4798(), click.comp_4799())) {
                Runnable action = right ? hit.right() : hit.left();
                if (action != null) action.run();
                return true;
            }
        }
        return super.method_25402(click, doubled);
    }

    /**
     * The wheel scrolls only while the pointer is over the list band, 24 pixels per unit of
     * vertical movement, clamped to 0..maxScroll.
     */
    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) {
        if (mouseX >= colX && mouseX <= colX + LEFT_W && mouseY >= listTop && mouseY <= listBot) {
            scroll = clamp(scroll - (float) vertical * 24f, 0, maxScroll);
            return true;
        }
        return super.method_25401(mouseX, mouseY, horizontal, vertical);
    }

    /**
     * Code 256 calls method_25419; 257 and 335 clip; 264 moves the selection down one row and 265
     * up; other codes fall through to the superclass.
     */
    @Override
    public boolean method_25404(class_11908 input) {
        switch (input.comp_4795()) {
            case 256 -> { method_25419(); return true; }
            // enter clips immediately.
            case 257, 335 -> {
                SVClip module = module();
                if (module != null) module.clipNow();
                return true;
            }
            case 264, 265 -> { moveSelection(input.comp_4795() == 264 ? 1 : -1); return true; }
            default -> { }
        }
        return super.method_25404(input);
    }

    /**
     * Steps from the selected clip's index; with no match the step is applied from index 0. The
     * result is clamped to the list ends and both armed confirms are cleared.
     */
    private void moveSelection(int step) {
        List<ClipLibrary.SavedClip> clips = visible();
        if (clips.isEmpty()) return;
        int index = 0;
        for (int i = 0; i < clips.size(); i++) {
            if (clips.get(i).file().equals(selected)) { index = i; break; }
        }
        index = Math.max(0, Math.min(clips.size() - 1, index + step));
        selected = clips.get(index).file();
        pendingDelete = null;
        pendingRetro = null;

        // Scrolls just enough to keep the row in view; example with list height 284: index 12
        // gives row 348, and 348 + 26 > 0 + 284 sets scroll to 90.
        float row = index * (ROW_H + ROW_GAP);
        if (row < scroll) scroll = row;
        if (row + ROW_H > scroll + (listBot - listTop)) scroll = row + ROW_H - (listBot - listTop);
    }

    /**
     * Switches back to parent via method_1507 when field_22787 is non-null.
     */
    @Override
    public void method_25419() { if (field_22787 != null) field_22787.method_1507(parent); }

    /**
     * Sizes the box to the widest line, keeps its right edge 10 pixels inside the screen, and
     * places it above the cursor but no higher than y = 2.
     */
    private void tooltip(class_332 ctx) {
        if (hoverTip == null || hoverTip.isEmpty()) return;
        String[] lines = hoverTip.split(NL2);
        int w = 0;
        for (String line : lines) w = Math.max(w, field_22793.method_1727(line));
        int h = lines.length * LINE_H + 4;
        int x = Math.min(mx + 8, field_22789 - w - 10);
        int y = Math.max(2, my - h - 2);
        rect(ctx, x - 3, y - 2, w + 6, h, 0xE6101014);
        border(ctx, x - 3, y - 2, w + 6, h, LINE);
        for (int i = 0; i < lines.length; i++) text(ctx, lines[i], x, y + 2 + i * LINE_H, TXT_DIM);
    }

    /**
     * Rounds float coordinates to pixel edges and skips empty or negative sizes.
     */
    private void rect(class_332 ctx, float x, float y, float w, float h, int color) {
        if (w <= 0 || h <= 0) return;
        ctx.method_25294(Math.round(x), Math.round(y), Math.round(x + w), Math.round(y + h), color);
    }

    /**
     * Four 1-pixel rects drawn inside the given box, so the border never widens it.
     */
    private void border(class_332 ctx, float x, float y, float w, float h, int color) {
        rect(ctx, x, y, w, 1, color);
        rect(ctx, x, y + h - 1, w, 1, color);
        rect(ctx, x, y, 1, h, color);
        rect(ctx, x + w - 1, y, 1, h, color);
    }

    /**
     * Four expanding layers shifted 2 pixels down, alpha 4 for the outermost up to 16 for the
     * innermost, stacking into a soft drop shadow.
     */
    private void shadow(class_332 ctx, float x, float y, float w, float h) {
        for (int i = 4; i >= 1; i--) rect(ctx, x - i, y - i + 2, w + i * 2, h + i * 2, withAlpha(0, 20 - i * 4));
    }

    /**
     * Must be paired with popScissor; list() opens and closes it around the row loop.
     */
    private void pushScissor(class_332 ctx, float x, float y, float w, float h) {
        ctx.method_44379(Math.round(x), Math.round(y), Math.round(x + w), Math.round(y + h));
    }

    private void popScissor(class_332 ctx) { ctx.method_44380(); }

    /**
     * Null or empty strings are skipped, so callers may pass missing metadata directly.
     */
    private void text(class_332 ctx, String s, float x, float y, int color) {
        if (s == null || s.isEmpty()) return;
        ctx.method_25303(field_22793, s, Math.round(x), Math.round(y), color);
    }

    /**
     * Returns the string unchanged if it fits; otherwise keeps the longest prefix that still fits
     * with ".." appended, which can be just ".." when even one character is too wide.
     */
    private String fit(String s, int maxWidth) {
        if (s == null) return "";
        if (field_22793.method_1727(s) <= maxWidth) return s;
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            // Measures the prefix plus the next character plus ".." each step, so the cost grows
            // with the square of the length for long strings.
            if (field_22793.method_1727(out.toString() + s.charAt(i) + "..") > maxWidth) break;
            out.append(s.charAt(i));
        }
        return out + "..";
    }

    /**
     * Replaces the top byte with alpha clamped to 0..255 and keeps the RGB bits.
     */
    private static int withAlpha(int color, int alpha) {
        return (color & 0xFFFFFF) | (Math.max(0, Math.min(255, alpha)) << 24);
    }

    /**
     * Moves each RGB channel the given fraction towards 255 and keeps alpha; for a channel of 100
     * with 0.15 it gives 100 + 155 × 0.15 = 123.25, truncated to 123.
     */
    private static int lighten(int color, float amount) {
        int a = (color >>> 24) & 0xFF, r = (color >> 16) & 0xFF, g = (color >> 8) & 0xFF, b = color & 0xFF;
        r = (int) (r + (255 - r) * amount);
        g = (int) (g + (255 - g) * amount);
        b = (int) (b + (255 - b) * amount);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /**
     * Checks lo first, so with hi below lo (maxScroll is never negative here) the result would be
     * lo.
     */
    private static float clamp(float v, float lo, float hi) { return v < lo ? lo : Math.min(v, hi); }
}
