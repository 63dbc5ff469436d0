package calridor.module.combat;

import net.minecraft.class_1743;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_239;

import calridor.module.Category;

public class NoMissDelay extends calridor.module.Module {

    public NoMissDelay() {
        super("NoMissDelay", "Removes the attack cooldown after missing with a sword or axe", Category.COMBAT);
    }

    @Override
    public void onTick() {
        if (mc.field_1724 == null || mc.field_1765 == null) return;
        if (hasScreenOpen()) return;
        if (mc.field_1765.method_17783() != class_239.class_240.field_1333) return;

        class_1799 mainHandStack = mc.field_1724.method_6047();
        if (mainHandStack.method_7960()) return;

        class_1792 item = mainHandStack.method_7909();
        boolean isSword = item == class_1802.field_22022 || item == class_1802.field_8802
                || item == class_1802.field_8371 || item == class_1802.field_8845
                || item == class_1802.field_8528 || item == class_1802.field_8091;
        boolean isAxe = item instanceof class_1743;

        if (isSword || isAxe) {
            mc.field_1771 = 0;
        }
    }
}
