package calridor.module.combat;

import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1511;
import net.minecraft.class_1657;
import net.minecraft.class_1802;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_3965;

import calridor.module.Category;
import calridor.module.Setting;
import calridor.module.client.Targeting;
import calridor.util.DamageManager;
import calridor.util.RotationManager;

/**
 * Breaks end crystals that hurt the target more than us, else places one (held in the main hand)
 * on the obsidian or bedrock that does the target the most damage. The rotation goes on the
 * movement packet (pre-motion) and the action follows it (post-motion). Also scales our own
 * knockback ({@link #getVelocityScale()}).
 */
public class CrystalAura extends calridor.module.Module {

    private static CrystalAura instance;

    private int delay;
    private class_1511 breakTarget;
    private class_3965 placeHit;
    private float savedYaw, savedPitch;
    private boolean rotated;

    public CrystalAura() {
        super("CrystalAura", "Places and breaks end crystals near the target", Category.COMBAT);
        instance = this;
    }

    public static CrystalAura getInstance() { return instance; }

    @Override
    protected void initSettings() {
        addSetting(new Setting("range", "Range", 4.5, 2.0, 6.0, 0.1, Setting.Type.SLIDER)
                .tip("Reach for placing and breaking"));
        addSetting(new Setting("targetrange", "Target Range", 10.0, 4.0, 16.0, 1.0, Setting.Type.SLIDER)
                .tip("Max distance to the target"));
        addSetting(new Setting("delay", "Delay", 2.0, 0.0, 10.0, 1.0, Setting.Type.SLIDER)
                .tip("Ticks between actions"));
        addSetting(new Setting("mindmg", "Min Damage", 4.0, 0.0, 20.0, 0.5, Setting.Type.SLIDER)
                .tip("Min damage to the target for a crystal to be used"));
        addSetting(new Setting("maxself", "Max Self Damage", 8.0, 0.0, 20.0, 0.5, Setting.Type.SLIDER)
                .tip("Max damage to yourself for a crystal to be used"));
        addSetting(new Setting("velocity", "Knockback", 1.0, 0.0, 1.0, 0.05, Setting.Type.SLIDER)
                .tip("Share of your knockback that is kept (1 = unchanged, 0 = none)"));
    }

    /** Share of our own knockback kept; 1 (unchanged) while off. */
    public float getVelocityScale() {
        return isEnabled() ? getSetting("velocity").asFloat() : 1f;
    }

    @Override
    public void onPreMotion() {
        breakTarget = null;
        placeHit = null;
        if (mc.field_1724 == null || mc.field_1687 == null || mc.field_1761 == null) return;
        if (delay > 0) {
            delay--;
            return;
        }
        class_1309 t = Targeting.get() != null ? Targeting.get().getTarget(getSetting("targetrange").value) : null;
        if (!(t instanceof class_1657 target)) return;
        class_243 aim = null;
        for (class_1297 e : mc.field_1687.method_18112()) {
            if (e instanceof class_1511 c && mc.field_1724.method_5739(c) <= getSetting("range").value
                    && worth(target, c.method_5829().method_1005())) {
                breakTarget = c;
                aim = c.method_5829().method_1005();
                break;
            }
        }
        if (breakTarget == null && holdsCrystal(mc)) {
            placeHit = findPlace(target);
            if (placeHit != null) aim = placeHit.method_17784();
        }
        if (aim == null) return;
        float[] r = RotationManager.getRotations(aim);
        savedYaw = mc.field_1724.method_36454();
        savedPitch = mc.field_1724.method_36455();
        mc.field_1724.method_36456(r[0]);
        mc.field_1724.method_36457(r[1]);
        rotated = true;
    }

    @Override
    public void onPostMotion() {
        if (mc.field_1724 == null) return;
        if (breakTarget != null) {
            mc.field_1761.method_2918(mc.field_1724, breakTarget);
        } else if (placeHit != null) {
            mc.field_1761.method_2896(mc.field_1724, class_1268.field_5808, placeHit);
        }
        if (breakTarget != null || placeHit != null) {
            mc.field_1724.method_6104(class_1268.field_5808);
            delay = getSetting("delay").asInt();
        }
        breakTarget = null;
        placeHit = null;
        restore();
    }

    @Override
    public void onDisable() {
        restore();
        breakTarget = null;
        placeHit = null;
        delay = 0;
    }

    /** Best base block around the target, as the hit on its top face; null if none is worth it. */
    private class_3965 findPlace(class_1657 target) {
        class_2338 feet = target.method_24515();
        class_3965 best = null;
        double bestDmg = -1;
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                for (int dy = -2; dy <= 0; dy++) {
                    class_2338 base = new class_2338(feet.method_10263() + dx, feet.method_10264() + dy, feet.method_10260() + dz);
                    if (!isCrystalBase(mc, base)) continue;
                    class_243 top = new class_243(base.method_10263() + 0.5, base.method_10264() + 1.0, base.method_10260() + 0.5);
                    if (mc.field_1724.method_33571().method_1022(top) > getSetting("range").value) continue;
                    class_243 crystal = top.method_1031(0, 1.0, 0);
                    if (!worth(target, crystal)) continue;
                    double dmg = DamageManager.crystalDamage(target, crystal);
                    if (dmg > bestDmg) {
                        bestDmg = dmg;
                        best = new class_3965(top, class_2350.field_11036, base, false);
                    }
                }
            }
        }
        return best;
    }

    private boolean worth(class_1657 target, class_243 crystal) {
        double enemy = DamageManager.crystalDamage(target, crystal);
        double self = DamageManager.crystalDamage(mc.field_1724, crystal);
        return enemy >= getSetting("mindmg").value && self <= getSetting("maxself").value && enemy > self;
    }

    private void restore() {
        if (rotated && mc.field_1724 != null) {
            mc.field_1724.method_36456(savedYaw);
            mc.field_1724.method_36457(savedPitch);
        }
        rotated = false;
    }

    static boolean holdsCrystal(class_310 mc) {
        return mc.field_1724.method_6047().method_31574(class_1802.field_8301);
    }

    /** Obsidian or bedrock with air above and nothing standing where the crystal would go. */
    static boolean isCrystalBase(class_310 mc, class_2338 base) {
        class_2680 state = mc.field_1687.method_8320(base);
        if (!state.method_27852(class_2246.field_10540) && !state.method_27852(class_2246.field_9987)) return false;
        class_2338 up = base.method_10084();
        if (!mc.field_1687.method_8320(up).method_26215()) return false;
        return mc.field_1687.method_8335(null, new class_238(up.method_10263(), up.method_10264(), up.method_10260(),
                up.method_10263() + 1, up.method_10264() + 2, up.method_10260() + 1)).isEmpty();
    }
}
