package calridor.module.combat;

import java.util.Random;

import net.minecraft.class_1268;
import net.minecraft.class_3965;
import net.minecraft.class_3966;

import calridor.module.Category;
import calridor.module.Setting;

public class AutoClicker extends calridor.module.Module {

    @Override protected void initSettings() {
        addSetting(new Setting("mincps","Min CPS",10.0,1,20,0.5, Setting.Type.SLIDER).tip("Minimum clicks per second"));
        addSetting(new Setting("maxcps","Max CPS",14.0,1,20,0.5, Setting.Type.SLIDER).tip("Maximum clicks per second"));
        addSetting(new Setting("blockhit","Block Hit",0.0,0,1,1, Setting.Type.BOOLEAN).tip("Simulate block-hitting after each attack"));
    }

    @Override
    public void onKeyboardTick() {
        releaseBlock();
        if (!isEnabled()) return;
        if (mc.field_1724 == null || mc.field_1761 == null) return;
        if (hasScreenOpen()) return; // don't click while a menu is open
        if (!mc.field_1690.field_1886.method_1434()) return;

        int delay = getClickDelay();
        tickCounter++;
        if (tickCounter < delay) return;
        tickCounter = 0;

        mc.field_1724.method_6104(class_1268.field_5808);
        boolean blockHit = getSetting("blockhit").asBoolean();
        if (blockHit && random.nextBoolean() && !mc.field_1690.field_1904.method_1434()) { mc.field_1690.field_1904.method_23481(true); blockHeld = true; }

        if (mc.field_1765 != null) {
            switch (mc.field_1765.method_17783()) {
                case field_1331 -> mc.field_1761.method_2918(mc.field_1724, ((class_3966)mc.field_1765).method_17782());
                case field_1332 -> mc.field_1761.method_2910(((class_3965)mc.field_1765).method_17777(), ((class_3965)mc.field_1765).method_17780());
                default     -> {}
            }
        }

    }

    @Override
    public void onDisable() { releaseBlock(); }

    private void releaseBlock() {
        if (blockHeld) { mc.field_1690.field_1904.method_23481(false); blockHeld = false; }
    }

    private int getClickDelay() {
        double min    = getSetting("mincps").value;
        double max    = getSetting("maxcps").value;
        double cps    = min + random.nextDouble() * (max - min);
        double ticks  = 20.0 / cps;
        return Math.max(1, (int)ticks + (random.nextDouble() < ticks - (int)ticks ? 1 : 0));
    }

    private final Random random = new Random();
    private int tickCounter = 0;
    private boolean blockHeld = false;

    public AutoClicker() { super("AutoClicker","Automatically clicks at configurable CPS", Category.COMBAT); }
}
