package calridor.ui.clickgui;

import java.io.InputStream;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_10799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;

import calridor.CalridorClient;
import calridor.module.ModuleManager;
import calridor.module.Setting;
import calridor.util.Log;

/**
 * A Miku or Astolfo picture drawn at the bottom-right corner of the
 * ClickGUI. It is just an image, not a backdrop, so the menu keeps its
 * background.
 *
 * The pictures are transparent PNGs. Their own transparency is kept on the
 * way to the screen but there is no shadow or outline: the source is
 * trimmed to its opaque part once, then drawn as it is.
 *
 * The file is decoded off the game thread and only the registration of the
 * texture is brought back to it.
 */
public final class Twin {

    /**
     * Each constant's count must equal the number of numbered files in its folder; texture() wraps
     * any variant into 1..count.
     */
    public enum ImageSet {
        MIKU("miku", 6),       // image/miku/miku1.png .. miku6.png
        ASTOLFO("astolfo", 7); // image/astolfo/astolfo1.png .. astolfo7.png

        private final String folder;
        private final int count;

        ImageSet(String folder, int count) {
            this.folder = folder;
            this.count = count;
        }

        public int count() { return count; }

        public class_2960 texture(int variant) {
            // floorMod keeps negative variants in range, and the files are numbered from 1. With
            // count 6, variant 7 gives 7 mod 6 = 1, so miku2.png.
            int n = Math.floorMod(variant, count) + 1;
            return class_2960.method_60655("calridor", "image/" + folder + "/" + folder + n + ".png");
        }

        /** Theme to character. */
        public static ImageSet forTheme(Theme theme) {
            // The switch has no default, so a new Theme constant will not compile until it is
            // mapped to a set here.
            return switch (theme) {
                case CLASSIC, DARK, OCEAN, STEEL, MINT, LIME -> MIKU;
                case CRIMSON, AMBER, PEACH, PURPLE, SAKURA -> ASTOLFO;
            };
        }
    }

    /** Largest side the source is kept at. */
    private static final float MAX_SOURCE_PX = 512f;

    /** Alpha below this is treated as empty when finding the subject bounds. */
    private static final int ALPHA_CUTOFF = 8;

    /** One small gap from the right edge. The bottom is flush. */
    private static final int SIDE_MARGIN = 6;
    /**
     * Zero keeps the picture flush with the bottom edge. The 6 px taken off boxH still leaves
     * headroom at the top.
     */
    private static final int BOTTOM_MARGIN = 0;
    /** Height used when the size setting is missing. */
    private static final int DEFAULT_HEIGHT = 110;

    private record Art(int width, int height) {
    }

    /**
     * An id is in READY only after its texture is registered, so draw() uses READY as the gate.
     * LOADING holds ids with a load in flight. Both are concurrent because the loader thread and
     * the game thread both touch them.
     */
    private static final Map<class_2960, Art> READY = new ConcurrentHashMap<>();
    private static final Set<class_2960> LOADING = ConcurrentHashMap.newKeySet();
    private static final Random RNG = new Random();

    /** One thread keeps the file reads and the trimming off the game loop. */
    private static final ExecutorService LOADER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "calridor-twin");
        // A daemon thread does not keep the JVM alive on exit.
        t.setDaemon(true);
        return t;
    });

    /** Random pick, drawn per session. */
    private static int rolled;

    /** Stamp of the last logged placement. Kept edge-triggered so the log
     *  gets one line per change instead of one per frame. */
    private static int loggedRect;

    private Twin() {
    }

    /** One draw per ClickGUI session. */
    public static void rollForNewSession() {
        // The roll is 0..6. variant() wraps it by the set's count, so for MIKU (6 images) a roll
        // of 6 gives the first image.
        rolled = RNG.nextInt(7);
    }

    public static void draw(class_332 ctx, int screenW, int screenH, float fade) {
        calridor.module.Module gui = clickGui();
        // A fade this close to zero skips the draw entirely.
        if (gui == null || fade <= 0.02f) return;

        Setting on = gui.getSetting("twin");
        if (on == null || !on.asBoolean()) return;

        ImageSet set = ImageSet.forTheme(Theme.current);
        class_2960 id = set.texture(variant(gui, set));

        Art art = READY.get(id);
        // Until the loader has registered the texture nothing is drawn. load() runs every frame
        // meanwhile, but it queues only once per id.
        if (art == null) {
            load(id);
            return;
        }

        float aspect = (float) art.width() / art.height();

        // The box is in GUI pixels: the screen minus the margins.
        int boxW = Math.max(16, screenW - SIDE_MARGIN * 2);
        int boxH = Math.max(16, screenH - BOTTOM_MARGIN - 6);
        // Example: a 300x600 image (aspect 0.5), size 110, screen 480x270. boxH is 264, so h=110
        // and w=55. A 600x100 image (aspect 6) would need w=660, which is over boxW 468, so it
        // becomes 468x78.
        int h = Math.min(drawHeight(gui), boxH);
        int w = Math.round(h * aspect);
        if (w > boxW) {                         // too wide: scale to width instead
            w = boxW;
            h = Math.max(1, Math.round(w / aspect));
        }

        int x = screenW - w - SIDE_MARGIN;
        int y = screenH - h - BOTTOM_MARGIN;

        // Where the picture goes, logged only when the placement changes.
        if (calridor.module.Module.isDeveloperMode()) {
            // Any change of image, position or size changes the stamp. A hash collision would only
            // skip a log line.
            int stamp = ((((id.hashCode() * 31 + x) * 31 + y) * 31 + w) * 31 + h);
            if (stamp != loggedRect) {
                loggedRect = stamp;
                debug("drawing " + id.method_12832() + " at "
                        + x + "," + y + " as " + w + "x" + h
                        + " from " + art.width() + "x" + art.height()
                        + " (window " + screenW + "x" + screenH + ")");
            }
        }

        // The alpha is clamped so a fade above 1 cannot spill into the colour bits. The white tint
        // keeps the texture's colours and scales only its alpha.
        int alpha = Math.max(0, Math.min(255, (int) (255 * fade)));
        ctx.method_25293(class_10799.field_56883, id,
                x, y, 0f, 0f, w, h, art.width(), art.height(),
                art.width(), art.height(), (alpha << 24) | 0xFFFFFF);
    }

    /** mode 0 keeps the session roll, 1..N pin a specific image. */
    private static int variant(calridor.module.Module gui, ImageSet set) {
        Setting pick = gui.getSetting("twinPick");
        int mode = pick == null ? 0 : pick.asInt();
        // Mode 1..N maps to index 0..N-1 and larger values wrap. twinPick 8 with ASTOLFO (7
        // images) gives index 0.
        return Math.floorMod(mode <= 0 ? rolled : mode - 1, set.count());
    }

    /** How far the picture reaches up, in GUI pixels. */
    private static int drawHeight(calridor.module.Module gui) {
        Setting size = gui.getSetting("twinSize");
        if (size == null) return DEFAULT_HEIGHT;
        // The setting is clamped to 16..400 GUI pixels. draw() then caps it to the box.
        return Math.max(16, Math.min(400, (int) size.value));
    }

    private static calridor.module.Module clickGui() {
        CalridorClient client = CalridorClient.getInstance();
        if (client == null) return null;
        ModuleManager mm = client.getModuleManager();
        return mm == null ? null : mm.getModule("ClickGUI");
    }

    /**
     * Decodes and registers a texture, at most once per id. The decoding runs
     * on the loader thread and only the registration is handed to the game
     * thread.
     */
    private static void load(class_2960 id) {
        // add() returns false if the id is already queued. Every failure path removes the id
        // again, so a later frame tries once more.
        if (!LOADING.add(id)) return;
        String path = "assets/" + id.method_12836() + "/" + id.method_12832();

        LOADER.execute(() -> {
            class_1011 src = null;
            class_1011 small;
            try (InputStream in = Twin.class.getClassLoader().getResourceAsStream(path)) {
                if (in == null) {
                    debug("image missing: " + path);
                    LOADING.remove(id);
                    return;
                }
                src = class_1011.method_4309(in);
                // src is closed in the finally block on every path. Only the trimmed copy survives
                // this block.
                small = shrink(src);
            } catch (Throwable t) {
                debug("decode failed for " + path + ": " + t);
                LOADING.remove(id);
                return;
            } finally {
                if (src != null) src.close();
            }

            // Without a client there is nowhere to register, so the copy is closed and the id
            // released.
            class_310 client = class_310.method_1551();
            if (client == null) {
                small.close();
                LOADING.remove(id);
                return;
            }

            // The texture is registered on the game thread. READY is filled only after the
            // registration succeeds, so draw() never asks for a texture that does not exist yet.
            // On success the registered texture keeps small, so small is closed only when
            // registration fails.
            client.execute(() -> {
                try {
                    client.method_1531().method_4616(id,
                            new class_1043(() -> "twin/" + id.method_12832(), small));
                    // These are the trimmed, capped dimensions, not those of the file.
                    READY.put(id, new Art(small.method_4307(), small.method_4323()));
                } catch (Throwable t) {
                    debug("register failed for " + path + ": " + t);
                    small.close();
                } finally {
                    LOADING.remove(id);
                }
            });
        });
    }

    /**
     * Keeps only the opaque part and caps the longest side, in one averaging
     * pass. Downscaling by picking a single pixel throws lines away, and
     * these drawings are all lines.
     */
    private static class_1011 shrink(class_1011 src) {
        int sw = src.method_4307();
        int sh = src.method_4323();

        // The bounds start inverted so the first opaque pixel sets them. maxX still below 0 means
        // no pixel passed ALPHA_CUTOFF.
        int minX = sw, minY = sh, maxX = -1, maxY = -1;
        for (int y = 0; y < sh; y++) {
            for (int x = 0; x < sw; x++) {
                if (((src.method_61940(x, y) >>> 24) & 0xFF) > ALPHA_CUTOFF) {
                    if (x < minX) minX = x;
                    if (x > maxX) maxX = x;
                    if (y < minY) minY = y;
                    if (y > maxY) maxY = y;
                }
            }
        }
        if (maxX < 0) {                         // transparent throughout, take all
            minX = 0;
            minY = 0;
            maxX = sw - 1;
            maxY = sh - 1;
        }

        int cw = maxX - minX + 1;
        int ch = maxY - minY + 1;
        // The scale never exceeds 1, so small crops are not enlarged. A 1024x768 crop gets 0.5 and
        // becomes 512x384.
        float scale = Math.min(1f, MAX_SOURCE_PX / Math.max(cw, ch));
        int tw = Math.max(1, Math.round(cw * scale));
        int th = Math.max(1, Math.round(ch * scale));

        class_1011 dst = new class_1011(tw, th, true);
        for (int dy = 0; dy < th; dy++) {
            // Each target row averages source rows [sy0, sy1). The long arithmetic keeps dy*ch
            // from overflowing. Math.max guarantees at least one row when enlarging is ruled out
            // but rounding leaves a gap. With ch 1024 and th 512, row dy reads rows 2dy and 2dy+1.
            int sy0 = minY + (int) ((long) dy * ch / th);
            int sy1 = Math.max(sy0 + 1, minY + (int) ((long) (dy + 1) * ch / th));
            for (int dx = 0; dx < tw; dx++) {
                int sx0 = minX + (int) ((long) dx * cw / tw);
                int sx1 = Math.max(sx0 + 1, minX + (int) ((long) (dx + 1) * cw / tw));

                // Premultiplied average: a transparent neighbour contributes
                // nothing to the colour instead of dragging it towards black.
                long r = 0, g = 0, b = 0, a = 0;
                int n = 0;
                for (int sy = sy0; sy < sy1; sy++) {
                    for (int sx = sx0; sx < sx1; sx++) {
                        int c = src.method_61940(sx, sy);
                        int ca = (c >>> 24) & 0xFF;
                        r += ((c >> 16) & 0xFF) * ca;
                        g += ((c >> 8) & 0xFF) * ca;
                        b += (c & 0xFF) * ca;
                        a += ca;
                        n++;
                    }
                }
                if (n == 0 || a == 0) {
                    dst.method_61941(dx, dy, 0);
                } else {
                    // Alpha is averaged over every sample, while colour is divided by the alpha
                    // sum. Opaque red beside a fully transparent pixel gives alpha 127 and colour
                    // still pure red.
                    int oa = (int) (a / n);
                    int or = (int) (r / a);
                    int og = (int) (g / a);
                    int ob = (int) (b / a);
                    dst.method_61941(dx, dy, (oa << 24) | (or << 16) | (og << 8) | ob);
                }
            }
        }
        return dst;
    }

    /**
     * Messages reach the log only in developer mode.
     */
    private static void debug(String message) {
        if (calridor.module.Module.isDeveloperMode()) {
            Log.info("[twin] " + message);
        }
    }
}
