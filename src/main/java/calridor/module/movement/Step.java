package calridor.module.movement;

import net.minecraft.class_1324;
import net.minecraft.class_5134;

import calridor.module.Category;
import calridor.module.Setting;

/**
 * Raises the local player's step height so blocks can be climbed without jumping;
 * optionally falls back to the vanilla step height while sneaking.
 */
public class Step extends calridor.module.Module {

    private float originalStep;

    public Step() {
        super("Step", "Increases step height to climb blocks", Category.MOVEMENT);
    }

    @Override
    protected void initSettings() {
        addSetting(new Setting("height", "Height", 1.5,
                1, 3.0, 0.1, Setting.Type.SLIDER)
                .tip("Step height in blocks"));
        addSetting(new Setting("dissneak", "Disable on Sneak", 1.0,
                0.0, 1.0, 1.0, Setting.Type.BOOLEAN)
                .tip("Disables step when sneaking"));
    }

    @Override
    public void onEnable() {
        if (mc.field_1724 != null) originalStep = (float) mc.field_1724.method_45325(class_5134.field_47761);
    }

    @Override
    public void onDisable() {
        if (mc.field_1724 != null) {
            class_1324 a = mc.field_1724.method_5996(class_5134.field_47761);
            if (a != null) a.method_6192(0.6);
        }
    }

    @Override
    public void onTick() {
        if (mc.field_1724 == null) return;
        class_1324 a = mc.field_1724.method_5996(class_5134.field_47761);
        if (a == null) return;

        if (getSetting("dissneak").asBoolean() && mc.field_1724.method_5715()) {
            a.method_6192(0.6); // vanilla step height
            return;
        }
        a.method_6192(getSetting("height").value);
    }
}
