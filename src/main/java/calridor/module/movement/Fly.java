package calridor.module.movement;

import calridor.module.Category;
import calridor.module.Setting;
import calridor.util.FastMath;

/**
 * Flies the player by setting its velocity from the movement keys each tick (jump up, sneak down,
 * hovering otherwise); turning it off stops the flight and gravity takes over.
 */
public class Fly extends calridor.module.Module {

    public Fly() {
        super("Fly", "Lets you fly", Category.BLATANT);
    }

    @Override
    protected void initSettings() {
        addSetting(new Setting("speed", "Speed", 0.5, 0.1, 3.0, 0.05, Setting.Type.SLIDER)
                .tip("Horizontal speed in blocks per tick"));
        addSetting(new Setting("verticalspeed", "Vertical Speed", 0.4, 0.1, 2.0, 0.05, Setting.Type.SLIDER)
                .tip("Climb and dive speed in blocks per tick"));
    }

    @Override
    public void onTick() {
        if (mc.field_1724 == null) return;
        double forward = axis(mc.field_1690.field_1894.method_1434(), mc.field_1690.field_1881.method_1434());
        double strafe = axis(mc.field_1690.field_1913.method_1434(), mc.field_1690.field_1849.method_1434());
        double yaw = FastMath.toRadians(mc.field_1724.method_36454());
        double speed = getSetting("speed").value;
        mc.field_1724.method_18800(
                (-FastMath.sin(yaw) * forward + FastMath.cos(yaw) * strafe) * speed,
                axis(mc.field_1690.field_1903.method_1434(), mc.field_1690.field_1832.method_1434()) * getSetting("verticalspeed").value,
                (FastMath.cos(yaw) * forward + FastMath.sin(yaw) * strafe) * speed);
        mc.field_1724.field_6017 = 0;
    }

    @Override
    public void onDisable() {
        if (mc.field_1724 != null) mc.field_1724.method_18800(0, 0, 0);
    }

    /** +1 for the first key, -1 for the second, 0 if both or neither. */
    private static double axis(boolean positive, boolean negative) {
        return positive == negative ? 0 : positive ? 1 : -1;
    }
}
