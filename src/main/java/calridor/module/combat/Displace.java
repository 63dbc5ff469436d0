package calridor.module.combat;

import java.util.Random;

import net.minecraft.class_1309;
import net.minecraft.class_243;

import calridor.module.Category;
import calridor.module.Setting;

/**
 * Sidesteps after each hit, alternating left and right across the line to the target, so the
 * enemy's aim slides off you.
 */
public class Displace extends calridor.module.Module {

    private final Random rng = new Random();
    private boolean left;

    public Displace() {
        super("Displace", "Sidesteps after each hit to throw off the enemy's aim", Category.COMBAT);
    }

    @Override
    protected void initSettings() {
        addSetting(new Setting("strength", "Strength", 0.2, 0.05, 0.6, 0.05, Setting.Type.SLIDER)
                .tip("Sideways push in blocks per tick"));
        addSetting(new Setting("chance", "Chance", 100.0, 0.0, 100.0, 5.0, Setting.Type.SLIDER)
                .tip("% of hits followed by a sidestep"));
    }

    @Override
    public void onAttack(class_1309 target) {
        if (mc.field_1724 == null || target == null) return;
        if (rng.nextInt(100) >= getSetting("chance").value) return;
        class_243 d = target.method_33571().method_1020(mc.field_1724.method_33571());
        double len = Math.sqrt(d.field_1352 * d.field_1352 + d.field_1350 * d.field_1350);
        if (len < 1.0E-3) return;
        double s = getSetting("strength").value * (left ? 1 : -1) / len;
        mc.field_1724.method_5762(-d.field_1350 * s, 0, d.field_1352 * s);
        left = !left;
    }
}
