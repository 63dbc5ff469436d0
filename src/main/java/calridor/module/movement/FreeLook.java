package calridor.module.movement;

import org.lwjgl.glfw.GLFW;

import calridor.module.Category;
import calridor.module.Setting;

/**
 * Look around without turning the player: while on, the camera and entity mixins turn only the
 * free-look camera. In hold mode it turns itself off once its key is let go.
 */
public class FreeLook extends calridor.module.Module {

    private static FreeLook instance;

    public FreeLook() {
        super("FreeLook", "Look around without turning your player", Category.MOVEMENT);
        instance = this;
    }

    @Override
    protected void initSettings() {
        addSetting(new Setting("hold", "Hold Mode", 1.0, 0.0, 1.0, 1.0, Setting.Type.BOOLEAN)
                .tip("Only active while the key is held"));
        addSetting(new Setting("yawlimit", "Yaw Limit", 0.0, 0.0, 360.0, 5.0, Setting.Type.SLIDER)
                .tip("How far the view may turn from where it started (0 = unlimited)"));
        addSetting(new Setting("pitchlimit", "Pitch Limit", 90.0, 0.0, 90.0, 5.0, Setting.Type.SLIDER)
                .tip("How far the view may look up or down"));
    }

    public static boolean isActive() { return instance != null && instance.isEnabled(); }

    public static float getYawLimit() { return instance != null ? instance.getSetting("yawlimit").asFloat() : 0f; }

    public static float getPitchLimit() { return instance != null ? instance.getSetting("pitchlimit").asFloat() : 90f; }

    public boolean isHoldMode() { return getSetting("hold").asBoolean(); }

    @Override
    public void onTick() {
        if (isHoldMode() && getKeyBind() != 0 && !isKeyHeld()) setEnabled(false);
    }

    private boolean isKeyHeld() {
        // With no window handle every key reads as not pressed.
        long window = mc.method_22683() != null ? mc.method_22683().method_4490() : 0L;
        return window != 0L && GLFW.glfwGetKey(window, getKeyBind()) == GLFW.GLFW_PRESS;
    }
}
