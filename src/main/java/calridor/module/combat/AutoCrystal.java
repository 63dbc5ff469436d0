package calridor.module.combat;

import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1511;
import net.minecraft.class_239;
import net.minecraft.class_3965;

import calridor.module.Category;
import calridor.module.Setting;

/**
 * Breaks end crystals in reach, and places an end crystal (held in the main hand) on the obsidian
 * or bedrock under the crosshair.
 */
public class AutoCrystal extends calridor.module.Module {

    private int delay;

    public AutoCrystal() {
        super("AutoCrystal", "Places crystals where you look and breaks crystals in reach", Category.COMBAT);
    }

    @Override
    protected void initSettings() {
        addSetting(new Setting("range", "Break Range", 3.5, 2.0, 6.0, 0.1, Setting.Type.SLIDER)
                .tip("Max distance to break crystals"));
        addSetting(new Setting("delay", "Delay", 1.0, 0.0, 10.0, 1.0, Setting.Type.SLIDER)
                .tip("Ticks between actions"));
    }

    @Override
    public void onTick() {
        if (mc.field_1724 == null || mc.field_1687 == null || mc.field_1761 == null) return;
        if (delay > 0) {
            delay--;
            return;
        }
        for (class_1297 e : mc.field_1687.method_18112()) {
            if (e instanceof class_1511 && mc.field_1724.method_5739(e) <= getSetting("range").value) {
                mc.field_1761.method_2918(mc.field_1724, e);
                act();
                return;
            }
        }
        if (mc.field_1765 instanceof class_3965 hit && hit.method_17783() == class_239.class_240.field_1332
                && CrystalAura.holdsCrystal(mc) && CrystalAura.isCrystalBase(mc, hit.method_17777())) {
            mc.field_1761.method_2896(mc.field_1724, class_1268.field_5808, hit);
            act();
        }
    }

    @Override
    public void onDisable() { delay = 0; }

    private void act() {
        mc.field_1724.method_6104(class_1268.field_5808);
        delay = getSetting("delay").asInt();
    }
}
