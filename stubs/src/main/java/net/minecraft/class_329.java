package net.minecraft;

import standin.Hooks;

/** Stand-in of the host (Minecraft's InGameHud, intermediary class_329): holds the chat HUD, draws nothing, fires the render hooks. */
public class class_329 {
    private final class_338 chatHud = new class_338();

    public class_329() {}

    /**
     * The client is ignored.
     */
    public class_329(class_310 client) {}

    /** getChatHud */
    public class_338 method_1743() { return chatHud; }

    /** render: called each frame. */
    public void method_1753(class_332 context, class_9779 tickCounter) {
        if (Hooks.head(this, "render", context, tickCounter)) return;
        method_55806(context, tickCounter);
        method_1736(context, tickCounter);
        method_55805(context, tickCounter);
        Hooks.tail(this, "render", context, tickCounter);
    }

    /** renderMiscOverlays */
    private void method_55806(class_332 context, class_9779 tickCounter) {
        if (Hooks.head(this, "renderMiscOverlays", context, tickCounter)) return;
        // Every overlay runs each frame with null or zero arguments, while the game draws them
        // only when their effect applies and with live values.
        method_1735(context, null);
        method_31975(context, 0f);
        method_1746(context, 0f);
        method_61963(context, 0f);
        Hooks.tail(this, "renderMiscOverlays", context, tickCounter);
    }

    /** renderCrosshair */
    private void method_1736(class_332 context, class_9779 tickCounter) {
        if (Hooks.head(this, "renderCrosshair", context, tickCounter)) return;
        Hooks.tail(this, "renderCrosshair", context, tickCounter);
    }

    /** renderSleepOverlay */
    private void method_55805(class_332 context, class_9779 tickCounter) {
        if (Hooks.head(this, "renderSleepOverlay", context, tickCounter)) return;
        Hooks.tail(this, "renderSleepOverlay", context, tickCounter);
    }

    /** renderVignetteOverlay */
    private void method_1735(class_332 context, class_1297 entity) {
        if (Hooks.head(this, "renderVignetteOverlay", context, entity)) return;
        Hooks.tail(this, "renderVignetteOverlay", context, entity);
    }

    /** renderSpyglassOverlay */
    private void method_31975(class_332 context, float scale) {
        if (Hooks.head(this, "renderSpyglassOverlay", context, scale)) return;
        Hooks.tail(this, "renderSpyglassOverlay", context, scale);
    }

    /** renderPortalOverlay */
    private void method_1746(class_332 context, float nauseaStrength) {
        if (Hooks.head(this, "renderPortalOverlay", context, nauseaStrength)) return;
        Hooks.tail(this, "renderPortalOverlay", context, nauseaStrength);
    }

    /** renderNauseaOverlay */
    private void method_61963(class_332 context, float distortionStrength) {
        if (Hooks.head(this, "renderNauseaOverlay", context, distortionStrength)) return;
        Hooks.tail(this, "renderNauseaOverlay", context, distortionStrength);
    }
}
