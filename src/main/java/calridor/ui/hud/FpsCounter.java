/*
 * Draws the current frame rate as one text line at the FPS module's x and y settings. The colour
 * is chosen by threshold, then passed through DamageWarning.hudColor, and shadows follow
 * Performance.hudShadows. Nothing is drawn unless the module exists and is enabled.
 */
package calridor.ui.hud;

import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

import calridor.CalridorClient;
import calridor.module.misc.Performance;
import calridor.module.visual.DamageWarning;
import calridor.module.visual.FpsMod;

public class FpsCounter {

    private FpsMod cachedMod;
    private final HudText line = new HudText();
    private int lastFps = -1;
    private String lastText = "0 FPS";

    private FpsMod getMod() {
        // The module is looked up once and cached; a null result is not cached, so the lookup
        // repeats until it succeeds.
        if (cachedMod == null) {
            cachedMod = (FpsMod) CalridorClient.getInstance().getModuleManager().getModule("FPS");
        }
        return cachedMod;
    }

    public boolean isVisible() {
        FpsMod mod = getMod();
        return mod != null && mod.isEnabled();
    }

    public void render(class_332 context, class_327 tr) {
        if (!isVisible()) return;
        FpsMod mod = getMod();

        // FPS取得
        int fps = class_310.method_1551().method_47599();

        int x = (int) mod.getSetting("x").value;
        int y = (int) mod.getSetting("y").value;

        // 表示文字列
        if (fps != lastFps) {
            lastFps = fps;
            lastText = fps + " FPS";
        }

        // 色分け: 高FPS=白, 中FPS=黄, 低FPS=赤
        int color = fps >= 60 ? 0xFFFFFFFF : (fps >= 30 ? 0xFFFFFF55 : 0xFFFF5555);

        line.draw(context, tr, lastText, x, y, DamageWarning.hudColor(color), Performance.hudShadows());
    }
}
