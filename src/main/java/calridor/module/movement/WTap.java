package calridor.module.movement;

import java.util.Random;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_310;

import org.lwjgl.glfw.GLFW;

import calridor.module.Category;
import calridor.module.Setting;
import calridor.util.RotationManager;

/**
 * Randomised W-tap: briefly releases the forward key (chosen ticks after an attack, and with a
 * configurable chance) then re-presses it —
 * resetting sprint to land a sprint hit. Forward is driven
 * through the key binding so inputs stay coherent.
 */
public class WTap extends calridor.module.Module {

    private final Random rng = new Random();
    private int releaseTicks;
    private int reactTicks;
    private int releaseStartTick;
    private long lastAttack;
    private boolean released;
    private boolean active;

    /** ID of the attack target whose angle/entity-presence is re-checked at react time ({@code -1} = none). */
    private int targetId = -1;

    public WTap() {
        super("WTap", "Resets sprint on hit for extra knockback", Category.MOVEMENT);
    }

    @Override
    protected void initSettings() {
        addSetting(new Setting("chance", "Chance", 20.0,
                0.0, 100.0, 5.0, Setting.Type.SLIDER)
                .tip("Chance to W-tap on each attack"));
        addSetting(new Setting("ticksmin", "Hold Min", 3,
                1, 8.0, 1.0, Setting.Type.SLIDER)
                .tip("How many ticks to release W for"));
        addSetting(new Setting("ticksmax", "Hold Max", 3,
                1, 8.0, 1.0, Setting.Type.SLIDER)
                .tip("How many ticks to release W for"));
        addSetting(new Setting("reactmin", "Reaction Min", 1,
                0, 8.0, 1.0, Setting.Type.SLIDER)
                .tip("Minimum reaction time to w-tap after hitting entity"));
        addSetting(new Setting("reactmax", "Reaction Max", 5,
                0, 8.0, 1.0, Setting.Type.SLIDER)
                .tip("Maximum reaction time to w-tap after hitting entity"));
        addSetting(new Setting("forcesprint", "Force Sprint", 1.0,
                0.0, 1.0, 1.0, Setting.Type.BOOLEAN)
                .tip("Forces to sprint when W is pressed"));
        addSetting(new Setting("inair", "Allow In Air", 0.0,
                0.0, 1.0, 1.0, Setting.Type.BOOLEAN)
                .tip("Decides if WTap should trigger while in the air"));
        addSetting(new Setting("blocktype", "Block Type", 0.0,
                "Normal", "Strict")
                .tip("Normal = no no-slow while in air. Strict = no no-slow while in air or when space (jump) is pressed.")
                .visible(() -> !getSetting("inair").asBoolean()));
        addSetting(new Setting("anglecheck", "Facing Check", 1.0,
                0.0, 1.0, 1.0, Setting.Type.BOOLEAN)
                .tip("Skip the w-tap while you and the target are heading the same way"));
        addSetting(new Setting("angle", "Facing Angle", 100.0,
                0.0, 180.0, 5.0, Setting.Type.SLIDER)
                .tip("Max angle (deg) between your look and the target's look that still counts as running together")
                .visible(() -> getSetting("anglecheck").asBoolean()));
    }

    @Override
    public void onAttack(class_1309 target) {
        if (active && released && GLFW.glfwGetKey(mc.method_22683().method_4490(),
                GLFW.GLFW_KEY_W) == GLFW.GLFW_PRESS) {
            class_310.method_1551().field_1690.field_1894.method_23481(true);
        }
        active = false;
        released = false;
        if (airCheck()) return;
        if (isEnabled() && class_310.method_1551().field_1690.field_1894.method_1434()) {
            // Facing check first: skip the whole thing before touching lastAttack/chance.
            if (facingBlocked(target)) {
                abort();
                return;
            }
            lastAttack = System.currentTimeMillis();
            if (rng.nextInt(100) >= (int) getSetting("chance").value) return;

            releaseTicks = randomRangeSafe((int) getSetting("ticksmin").value, (int) getSetting("ticksmax").value);
            reactTicks = randomRangeSafe((int) getSetting("reactmin").value, (int) getSetting("reactmax").value);
            targetId = target.method_5628();
            active = true;
        }
    }

    @Override
    public void onTick() {
        if (active && this.isEnabled()) {
            int tickNow = (int) ((System.currentTimeMillis() - lastAttack) / 50L);
            this.setArraylistDebug(Integer.toString(tickNow));
            if (tickNow < reactTicks) return;
            // Re-check at release time, not just at attack time: the target may have unloaded
            // or the headings may have changed since the attack.
            if (facingBlocked(targetId)) {
                abort();
                return;
            }
            if (!released && !airCheck()) {
                class_310.method_1551().field_1690.field_1894.method_23481(false);
                this.releaseStartTick = tickNow;
                released = true;
            } else if (tickNow - releaseStartTick > releaseTicks) {
                if (GLFW.glfwGetKey(mc.method_22683().method_4490(), GLFW.GLFW_KEY_W) == GLFW.GLFW_PRESS)
                    class_310.method_1551().field_1690.field_1894.method_23481(true);
                if (getSetting("forcesprint").asBoolean())
                    class_310.method_1551().field_1690.field_1867.method_23481(true);
                releaseTicks = 0;
                reactTicks = 0;
                released = false;
                active = false;
                targetId = -1;
            }
        }
    }

    @Override
    public void onDisable() {
        abort();
    }

    /** Restore forward pressed (if release is currently held and W is down) and cancel any pending tap. */
    private void abort() {
        if (released && GLFW.glfwGetKey(mc.method_22683().method_4490(), GLFW.GLFW_KEY_W) == GLFW.GLFW_PRESS)
            class_310.method_1551().field_1690.field_1894.method_23481(true);
        releaseTicks = 0;
        reactTicks = 0;
        released = false;
        active = false;
        targetId = -1;
    }

    public boolean isActive() {
        return releaseTicks > 0;
    }

    /** True when the angle-check is on, there is a live entity, and the look angle between
     *  us is within the configured limit — see {@link RotationManager#lookAngleBetween}. */
    private boolean facingBlocked(class_1297 other) {
        return getSetting("anglecheck").asBoolean()
                && other != null && mc.field_1724 != null && other != mc.field_1724
                && RotationManager.lookAngleBetween(mc.field_1724, other) <= getSetting("angle").value;
    }

    /** Re-resolve by id at fire time (the target may have unloaded), then defer to the entity check. */
    private boolean facingBlocked(int entityId) {
        if (!getSetting("anglecheck").asBoolean() || entityId < 0 || mc.field_1687 == null) return false;
        return facingBlocked(mc.field_1687.method_8469(entityId));
    }

    // True when the tap must not run: airborne, or (Strict) jump key held.
    private boolean airCheck() {
        if (!getSetting("inair").asBoolean()) {
            boolean blockType = (int) getSetting("blocktype").value == 1;
            assert mc.field_1724 != null;
            return !mc.field_1724.method_24828() || (blockType && mc.field_1690.field_1903.method_1434());
        } else {
            return false;
        }
    }
}
