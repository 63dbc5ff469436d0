package calridor.module.combat;

import java.util.Random;

import calridor.module.Category;
import calridor.module.Setting;

public class Reach extends calridor.module.Module {
    private final Random rng = new Random();

    public Reach() {
        super("Reach", "Extends your attack reach distance", Category.COMBAT);
    }

    @Override
    protected void initSettings() {
        addSetting(new Setting("mode", "Mode", 0, "Range", "Chance")
            .tip("Range = always extend; Chance = percentage-based extension"));
        addSetting(new Setting("min", "Min Reach", 3.1, 3, 6, 0.1, Setting.Type.SLIDER)
            .tip("Minimum reach distance"));
        addSetting(new Setting("max", "Max Reach", 3.1, 3, 6, 0.1, Setting.Type.SLIDER)
            .tip("Maximum reach distance"));
        addSetting(new Setting("chance", "Chance", 10, 0, 100, 5, Setting.Type.SLIDER)
            .tip("Chance to extend reach (Chance mode)")
            .visible(this::isModeChance));
        addSetting(new Setting("onlysprint", "Only Sprint", 1.0, 0.0, 1.0, 1.0, Setting.Type.BOOLEAN)
            .tip("Only gives reach if you're sprinting"));
    }

    private boolean isModeChance() {
        return (int) getSetting("mode").value == 1;
    }

    public double getReach() {
        if (!isEnabled()) return 3.0;
        if (getSetting("onlysprint").asBoolean() && (mc.field_1724 == null || !mc.field_1724.method_5624()))
            return 3.0;

        int mode = (int) getSetting("mode").value;
        double min = getSetting("min").value;
        double max = getSetting("max").value;
        double chance = getSetting("chance").value;
        if (Angel.isLastHitActive()) {
            chance = 100.0;
        } else {
            chance *= Angel.getBoostChanceMult();
        }

        if (mode == 1 && rng.nextInt(100) >= (int) chance)
            return 3.0;

        min = Math.min(min + Angel.getBoostReachMin(), 6.0);
        max = Math.min(max + Angel.getBoostReachMax(), 6.0);

        var localMin = min;
        var localMax = max;
        var r = localMin + rng.nextDouble() * (localMax - localMin);

        if (mc.field_1724 != null && mc.field_1724.method_68878())
            r += 2.0;

        return r;
    }
}
