package calridor.module.combat;

import net.minecraft.class_1309;
import net.minecraft.class_2828;

import calridor.module.Category;
import calridor.module.Module;
import calridor.module.Setting;

public class Criticals extends Module {
    public Criticals() {
        super("Criticals", "Ensures critical hits on every attack", Category.COMBAT);
    }

    @Override
    protected void initSettings() {
        addSetting(new Setting("mode", "Mode", 0.0, "Vanilla", "Mospixel")
                .tip("Vanilla = +0.20/+0.10 offset, Mospixel = tiny offset"));
    }

    @Override
    public void onAttack(class_1309 target) {
        if (!isEnabled() || mc.field_1724 == null || mc.field_1724.field_3944 == null) {
            return;
        }
        if (mc.field_1724.field_6017 > 0.0 || (!mc.field_1724.method_24828() && mc.field_1724.method_18798().field_1351 < 0.0)) {
            return;
        }
        if (mc.field_1755 != null) {
            return;
        }
        int mode = (int) getSetting("mode").value;
        double x = mc.field_1724.method_23317();
        double y = mc.field_1724.method_23318();
        double z = mc.field_1724.method_23321();
        if (mode == 0) {
            mc.field_1724.field_3944.method_52787(new class_2828.class_2829(x, y + 0.20, z, false, false));
            mc.field_1724.field_3944.method_52787(new class_2828.class_2829(x, y + 0.10, z, false, false));
        } else {
            mc.field_1724.field_3944.method_52787(new class_2828.class_2829(x, y + 2.71875e-07, z, false, false));
            mc.field_1724.field_3944.method_52787(new class_2828.class_2829(x, y, z, false, false));
        }
    }
}
