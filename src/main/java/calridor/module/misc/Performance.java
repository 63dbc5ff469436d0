/*
 * Holds three settings and switches the game's framerate limit option between 260 and a remembered
 * earlier value, while static accessors expose HUD refresh and shadow choices. The state is kept
 * in previousMaxFps, which is -1 when there is nothing to restore, and in uncapApplied. onEnable,
 * onTick, applyUncap and restoreMaxFps keep both fields in step, so the earlier limit is written
 * back only if one was saved. The static instance is set by the constructor, and until then, or
 * while the module is disabled, the accessors return 0 ms and shadows on.
 */
package calridor.module.misc;

import net.minecraft.class_310;

import calridor.module.Category;
import calridor.module.Setting;

/**
 * Holds the performance settings, which other code reads through the static accessors.
 * The module is not shown in the module list.
 *
 * "Uncap FPS" sets Minecraft's framerate limit to its uncapped sentinel (260).
 * Toggling it off restores whatever limit was active before.
 */
public class Performance extends calridor.module.Module {

    /**
     * Most recently constructed instance, read by the static accessors.
     */
    private static Performance instance;

    /**
     * Only positive values are written back by restoreMaxFps.
     */
    private int previousMaxFps = -1;
    private boolean uncapApplied;

    public Performance() {
        super("Performance", "FPS cap, HUD refresh rate and text rendering controls", Category.MISC);
        setShowInList(false);
        instance = this;
    }

    @Override
    protected void initSettings() {
        addSetting(new Setting("uncapfps", "Uncap FPS", 0, 0, 1, 1, Setting.Type.BOOLEAN)
                .tip("Sets Minecraft's frame limit to its uncapped sentinel (260). "
                        + "Restores your old value when disabled"));
        addSetting(new Setting("hudrate", "HUD Rate", 60, 0, 240, 10, Setting.Type.SLIDER)
                .tip("How many times per second HUD text may rebuild. 0 = every frame. "
                        + "Animations still run at full FPS"));
        addSetting(new Setting("hudshadows", "HUD Text Shadows", 1, 0, 1, 1, Setting.Type.BOOLEAN)
                .tip("Off halves the glyph geometry the HUD submits every frame"));
    }

    @Override
    public void onEnable() {
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1690 == null) return;
        int current = client.field_1690.method_42524().method_41753();
        // A limit above 260 is lowered to 260 with its old value saved, and the setting is forced
        // on so onTick does not restore it right away.
        if (current > 260) {
            previousMaxFps = current;
            class_310.method_1551().field_1690.method_42524().method_41748(260);
            // Keep the setting in line with the applied limit.
            getSetting("uncapfps").value = 1.0;
            uncapApplied = true;
        } else {
            applyUncap();
        }
    }

    @Override
    public void onDisable() {
        restoreMaxFps();
    }

    /* Picks up a limit raised above 260, then applies or restores the cap to match the setting */
    @Override
    public void onTick() {
        if (!isEnabled()) return;
        // Repeats onEnable's above-260 capture on each tick while no uncap is applied, so a limit
        // raised later is still caught.
        if (!uncapApplied) {
            class_310 client = class_310.method_1551();
            if (client != null && client.field_1690 != null) {
                int current = client.field_1690.method_42524().method_41753();
                if (current > 260) {
                    previousMaxFps = client.field_1690.method_42524().method_41753();
                    client.field_1690.method_42524().method_41748(260);
                    getSetting("uncapfps").value = 1.0;
                    uncapApplied = true;
                }
            }
        }
        // Reconciles the setting with the applied state: turning the setting off after a saved
        // limit of 120 writes 120 back.
        boolean wanted = getSetting("uncapfps").asBoolean();
        if (wanted && !uncapApplied) {
            applyUncap();
        } else if (!wanted && uncapApplied) {
            restoreMaxFps();
        }
    }

    private void applyUncap() {
        if (uncapApplied || getSetting("uncapfps") == null
                || !getSetting("uncapfps").asBoolean()) return;
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1690 == null) return;
        int current = client.field_1690.method_42524().method_41753();
        // A limit already at 260 counts as applied without saving anything, so a later restore
        // leaves the limit untouched.
        if (current >= 260) {
            uncapApplied = true; // already uncapped
            return;
        }
        previousMaxFps = current;
        class_310.method_1551().field_1690.method_42524().method_41748(260);
        uncapApplied = true;
    }

    private void restoreMaxFps() {
        if (!uncapApplied) return;
        class_310 client = class_310.method_1551();
        if (client != null && client.field_1690 != null && previousMaxFps > 0) {
            client.field_1690.method_42524().method_41748(previousMaxFps);
        }
        // The flags reset even when the write-back was skipped.
        uncapApplied = false;
        previousMaxFps = -1;
    }


    /** HUD rebuild interval in ms, or 0 for every frame (also used when module off). */
    public static long hudRefreshMs() {
        Performance p = instance;
        if (p == null || !p.isEnabled()) return 0;
        Setting s = p.getSetting("hudrate");
        if (s == null || s.value <= 0) return 0;
        // A rate of 60 gives round(16.67) = 17 ms and 240 gives 4 ms; Math.max keeps any positive
        // rate at 1 ms or more.
        return Math.max(1, Math.round(1000.0 / s.value));
    }

    public static boolean hudShadows() {
        Performance p = instance;
        if (p == null || !p.isEnabled()) return true;
        Setting s = p.getSetting("hudshadows");
        // A missing setting leaves shadows on.
        return s == null || s.asBoolean();
    }
}
