package calridor.ui.hud;

import java.util.Map;

import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

import calridor.CalridorClient;

/**
 * Renders and sizes the HUD elements, and owns the instances so the
 * HudEditor can size a selection border from the same element that draws.
 */
public class HudManager {

    /**
     * These names must match the cases in isVisible() and the keys used by width() and height().
     */
    public static final String[] MODULES = {
            "FPS", "Keystrokes", "TargetInfo", "SVClip", "PvPStats"
    };

    // Size of the elements whose size is not defined by their text.
    private static final Map<String, int[]> FIXED = Map.of(
            "FPS", new int[]{40, 10},
            "Keystrokes", new int[]{74, 74},
            "TargetInfo", new int[]{122, 56});

    public final FpsCounter fpsCounter = new FpsCounter();
    public final Keystrokes keystrokes = new Keystrokes();
    public final TargetInfo targetInfo = new TargetInfo();
    public final SvClipStatus svClipStatus = new SvClipStatus();
    public final PvPStatsHud pvpStats = new PvPStatsHud();

    /** In-game: hidden with the HUD (F1), while a screen is open, or when destructed. */
    public void render(class_332 context, class_327 tr) {
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null) return;
        if (client.field_1690.field_1842 || client.field_1755 != null
                || CalridorClient.getInstance().isDestructed()) return;

        // Later calls draw on top, so the FPS text ends up above the others.
        keystrokes.render(context, tr);
        targetInfo.render(context, tr);
        svClipStatus.render(context, tr);
        pvpStats.render(context, tr);
        fpsCounter.render(context, tr);
    }

    /**
     * ClickGUI editing only. Draws the same elements, with the preview
     * variants of the target info and the PvP stats.
     */
    public void renderPreview(class_332 context, class_327 tr) {
        // The F1 and open-screen checks are left out because the preview is drawn while the
        // ClickGUI screen is open.
        if (class_310.method_1551().field_1724 == null) return;

        // A destructed client draws nothing, in the preview as well.
        if (CalridorClient.getInstance().isDestructed()) return;

        keystrokes.render(context, tr);
        targetInfo.renderPreview(context, tr);
        svClipStatus.render(context, tr);
        pvpStats.renderPreview(context, tr);
        fpsCounter.render(context, tr);
    }

    /** Whether an element would draw anything. */
    public boolean isVisible(String name) {
        // Unknown names count as not visible.
        return switch (name) {
            case "FPS" -> fpsCounter.isVisible();
            case "Keystrokes" -> keystrokes.isVisible();
            case "TargetInfo" -> targetInfo.isVisible();
            case "SVClip" -> svClipStatus.isVisible();
            case "PvPStats" -> pvpStats.isVisible();
            default -> false;
        };
    }

    public int width(String name, class_327 tr) {
        // PvPStats and SVClip are measured from their text, which is why the text renderer is
        // passed in.
        if ("PvPStats".equals(name)) return pvpStats.boundsWidth(tr);
        if ("SVClip".equals(name)) return svClipStatus.boundsWidth(tr);
        int[] fixed = FIXED.get(name);
        // A name with neither a text size nor a FIXED entry falls back to 60x12.
        return fixed == null ? 60 : fixed[0];
    }

    public int height(String name, class_327 tr) {
        if ("PvPStats".equals(name)) return pvpStats.boundsHeight(tr);
        if ("SVClip".equals(name)) return svClipStatus.boundsHeight(tr);
        int[] fixed = FIXED.get(name);
        return fixed == null ? 12 : fixed[1];
    }
}
