/*
 * While the chat screen is open, this draws HUD previews after vanilla rendering and lets the left
 * mouse button drag any visible module HUD, writing its new place into that module's "x" and "y"
 * settings. Drag state lives in static fields shared by every chat screen instance, and press and
 * release are found by polling GLFW each frame and comparing with the previous frame.
 */
package calridor.mixin;

import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_408;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import calridor.CalridorClient;
import calridor.module.Setting;
import calridor.ui.hud.HudManager;

@Mixin(class_408.class)
public class MixinChatScreen {

    // drag state for the module HUDs shown in the chat preview
    @Unique private static String calridor$dragging = null;
    /**
     * Button state from the previous frame; together with the current state it gives the press and
     * release edges.
     */
    @Unique private static boolean calridor$wasDown = false;
    /**
     * Cursor offset from the HUD's top-left at grab time, so the HUD keeps its place under the
     * cursor; grabbing at 105,40 on a HUD at 100,30 keeps it 5,10 from the cursor.
     */
    @Unique private static int calridor$grabX = 0;
    @Unique private static int calridor$grabY = 0;

    @Unique
    private static int calridor$hudWidth(String name, class_327 tr) {
        HudManager hud = CalridorClient.getInstance().getHudManager();
        // Falls back to a 60 by 12 box when no HudManager exists.
        return hud == null ? 60 : hud.width(name, tr);
    }

    @Unique
    private static int calridor$hudHeight(String name, class_327 tr) {
        HudManager hud = CalridorClient.getInstance().getHudManager();
        return hud == null ? 12 : hud.height(name, tr);
    }

    @Unique
    private static boolean calridor$hudVisible(String name) {
        HudManager hud = CalridorClient.getInstance().getHudManager();
        // Hidden HUDs cannot be grabbed, and a dragged HUD that becomes hidden ends the drag.
        return hud != null && hud.isVisible(name);
    }

    /*
     * Draw the HUD previews while the chat is open and let the user drag them around.
     */
    @Inject(method = "render", at = @At("TAIL"))
    private void calridor$onRender(class_332 ctx, int mouseX, int mouseY, float delta, CallbackInfo ci) {
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null) return;
        CalridorClient tc = CalridorClient.getInstance();
        if (tc == null || tc.getModuleManager() == null) return;

        long handle = client.method_22683().method_4490();
        boolean down = GLFW.glfwGetMouseButton(handle, GLFW.GLFW_MOUSE_BUTTON_LEFT) == GLFW.GLFW_PRESS;
        int scaledW = client.method_22683().method_4486();
        int scaledH = client.method_22683().method_4502();

        // begin a drag on mouse-down over a visible module HUD
        if (down && !calridor$wasDown) {
            // The first name in MODULES whose box holds the cursor wins, so overlapping HUDs go to
            // the earlier name.
            for (String name : HudManager.MODULES) {
                var mod = tc.getModuleManager().getModule(name);
                if (mod == null || !calridor$hudVisible(name)) continue;
                Setting sx = mod.getSetting("x");
                Setting sy = mod.getSetting("y");
                if (sx == null || sy == null) continue;
                int hx = (int) sx.value, hy = (int) sy.value;
                int hw = calridor$hudWidth(name, client.field_1772);
                int hh = calridor$hudHeight(name, client.field_1772);
                // The hit box is the HUD rectangle grown by 2 pixels on every side.
                if (mouseX >= hx - 2 && mouseX <= hx + hw + 2 && mouseY >= hy - 2 && mouseY <= hy + hh + 2) {
                    calridor$dragging = name;
                    calridor$grabX = mouseX - hx;
                    calridor$grabY = mouseY - hy;
                    break;
                }
            }
        }
        // Release drops the drag; wasDown is stored only after both edge checks have used the old
        // value.
        if (!down && calridor$wasDown) calridor$dragging = null;
        calridor$wasDown = down;

        // update the dragged HUD's position from the mouse
        if (calridor$dragging != null && down) {
            var mod = tc.getModuleManager().getModule(calridor$dragging);
            if (mod != null && calridor$hudVisible(calridor$dragging)) {
                Setting sx = mod.getSetting("x");
                Setting sy = mod.getSetting("y");
                int hw = calridor$hudWidth(calridor$dragging, client.field_1772);
                int hh = calridor$hudHeight(calridor$dragging, client.field_1772);
                // Keeps the HUD fully on the scaled screen: on a 480-wide screen a 60-wide HUD
                // gets x in 0..420, and a HUD wider than the screen ends at 0 because the max is
                // taken last.
                if (sx != null) sx.value = Math.max(0, Math.min(scaledW - hw, mouseX - calridor$grabX));
                if (sy != null) sy.value = Math.max(0, Math.min(scaledH - hh, mouseY - calridor$grabY));
            } else {
                calridor$dragging = null;
            }
        }

        HudManager hud = tc.getHudManager();
        // Drawn after the position update, so this frame already shows the HUD at its new place.
        if (hud != null) hud.renderPreview(ctx, client.field_1772);
    }
}
