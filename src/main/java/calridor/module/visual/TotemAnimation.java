package calridor.module.visual;

import net.minecraft.class_1297;
import net.minecraft.class_1542;
import net.minecraft.class_1802;

import calridor.module.Category;
import calridor.module.Module;
import calridor.module.Setting;

public class TotemAnimation extends Module {
    public TotemAnimation() {
        super("TotemAnimation", "Increases the spin speed of thrown totems", Category.VISUAL);
    }

    @Override
    protected void initSettings() {
        addSetting(new Setting("speed", "Speed", 1.0, 0, 5, 0.1, Setting.Type.SLIDER).tip("Speed multiplier for totem spin animation"));
    }

    @Override
    public void onTick() {
        if (mc.field_1724 == null || mc.field_1687 == null) return;
        double speed = getSetting("speed").value;
        // A speed of 0 leaves totems untouched.
        if (speed <= 0.0) return;

        // Every entity in the world is visited each tick. Only item entities whose item is
        // class_1802.field_8288 are changed.
        for (class_1297 entity : mc.field_1687.method_18112()) {
            if (entity instanceof class_1542 item) {
                // speed is added to field_6012 each tick and the sum is truncated to int, so 10
                // plus 2.0 becomes 12.
                if (item.method_6983().method_7909() == class_1802.field_8288) {
                    // increments age to increase spin speed (1 tick = 50ms)
                    item.field_6012 = (int) (item.field_6012 + speed);
                }
            }
        }
    }
}
