package calridor.module.movement;

import java.util.Random;

import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_746;
import net.minecraft.class_8103;

import calridor.module.Category;
import calridor.module.Setting;
import calridor.util.RotationManager;

/**
 * KB reducer via randomized jump-reset: when the local player takes a player or
 * projectile hit while on the ground, jumps after a configurable chance/delay.
 */
public class Velocity extends calridor.module.Module {

    private final Random rng = new Random();
    private int pendingJumpTicks;
    /** ID of the entity credited for the pending jump ({@code -1} = none); re-checked on fire. */
    private int pendingJumpSourceId = -1;

    public Velocity() {
        super("Velocity", "Auto jump-resets when hit to reduce knockback", Category.MOVEMENT);
    }

    @Override
    protected void initSettings() {
        addSetting(new Setting("chance", "Chance", 35.0,
                0.0, 100.0, 5.0, Setting.Type.SLIDER)
                .tip("Chance to jump-reset on taking damage"));
        addSetting(new Setting("delaymin", "Delay Min", 0.0,
                0.0, 10.0, 1.0, Setting.Type.SLIDER)
                .tip("Minimum tick delay before jumping")
                .visible(() -> (int) getSetting("chance").value > 0));
        addSetting(new Setting("delaymax", "Delay Max", 0.0,
                0.0, 10.0, 1.0, Setting.Type.SLIDER)
                .tip("Maximum tick delay before jumping")
                .visible(() -> (int) getSetting("chance").value > 0));
        addSetting(new Setting("anglecheck", "Facing Check", 1.0,
                0.0, 1.0, 1.0, Setting.Type.BOOLEAN)
                .tip("Skip the jump-reset while you and the attacker are heading the same way"));
        addSetting(new Setting("angle", "Facing Angle", 100.0,
                0.0, 180.0, 5.0, Setting.Type.SLIDER)
                .tip("Max angle (deg) between your look and theirs that still counts as running together")
                .visible(() -> getSetting("anglecheck").asBoolean()));
    }

    @Override
    public void onEnable() { reset(); }

    @Override
    public void onDisable() { reset(); }

    private void reset() {
        pendingJumpTicks = 0;
        pendingJumpSourceId = -1;
    }

    @Override
    public void onTick() {
        if (pendingJumpTicks > 0 && --pendingJumpTicks == 0) {
            // Delayed jump: only fire while still on the ground and the attacker isn't heading our way.
            if (mc.field_1724 != null && mc.field_1724.method_24828() && !facingBlocked(pendingJumpSourceId)) {
                mc.field_1724.method_6043();
            }
            pendingJumpSourceId = -1;
        }
    }

    /** Called when the local player takes damage. */
    public void onHurt() {
        if (!isEnabled()) return;
        class_746 p = mc.field_1724;
        if (p == null || !p.method_24828()) return;

        // Only hits from players or projectiles trigger a jump-reset.
        class_1282 src = p.method_6081();
        if (src == null) return;
        boolean ok = src.method_5529() instanceof class_1657 || src.method_48789(class_8103.field_42247);
        if (!ok) return;

        // Skip the whole thing (chance roll included) if the attacker is heading the same way.
        class_1297 ref = src.method_5529() != null ? src.method_5529() : src.method_5526();
        if (facingBlocked(ref)) return;

        if (Math.random() * 100.0 > getSetting("chance").value) return;

        int delayMin = (int) getSetting("delaymin").value;
        int delayMax = (int) getSetting("delaymax").value;

        if (delayMax < delayMin) {
            reset();
            p.method_6043();
            return;
        }
        pendingJumpTicks = delayMin + rng.nextInt(delayMax - delayMin + 1);
        if (pendingJumpTicks <= 0) {
            reset();
            p.method_6043();
        } else {
            pendingJumpSourceId = ref != null ? ref.method_5628() : -1;
        }
    }

    /** True when the angle-check is on, there is a live entity, and the look angle between
     *  us is within the configured limit — see {@link RotationManager#lookAngleBetween}. */
    private boolean facingBlocked(class_1297 other) {
        return getSetting("anglecheck").asBoolean()
                && other != null && mc.field_1724 != null && other != mc.field_1724
                && RotationManager.lookAngleBetween(mc.field_1724, other) <= getSetting("angle").value;
    }

    /** Re-resolve by id at fire time (the entity may have unloaded), then defer to the entity check. */
    private boolean facingBlocked(int entityId) {
        if (!getSetting("anglecheck").asBoolean() || entityId < 0 || mc.field_1687 == null) return false;
        return facingBlocked(mc.field_1687.method_8469(entityId));
    }
}
