package calridor.module.combat;

import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1511;
import net.minecraft.class_1743;
import net.minecraft.class_1799;
import net.minecraft.class_3489;

import calridor.module.Category;
import calridor.module.Module;

public class CrystalOptimizer extends Module {

    public CrystalOptimizer() {
        super("CrystalOptimizer", "Instantly removes crystals client-side on attack for faster visual feedback", Category.COMBAT);
    }

    @Override
    public void onAttackEntity(class_1297 target) {
        if (!isEnabled() || mc.field_1724 == null || mc.field_1687 == null) {
            return;
        }

        if (!(target instanceof class_1511 crystal)) {
            return;
        }

        if (!canDamageCrystal()) {
            return;
        }

        crystal.method_5650(class_1297.class_5529.field_26998);
    }

    private boolean canDamageCrystal() {
        class_1293 weakness = mc.field_1724.method_6112(class_1294.field_5911);
        class_1293 strength = mc.field_1724.method_6112(class_1294.field_5910);

        if (weakness == null) {
            return true;
        }
        if (strength != null && strength.method_5578() > weakness.method_5578()) {
            return true;
        }

        class_1799 stack = mc.field_1724.method_6047();
        if (stack.method_7960()) {
            return false;
        }
        if (stack.method_31573(class_3489.field_42611)) {
            return true;
        }
        if (stack.method_7909() instanceof class_1743) {
            return true;
        }
        return false;
    }
}
