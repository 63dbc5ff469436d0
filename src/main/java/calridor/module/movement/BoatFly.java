package calridor.module.movement;

import net.minecraft.class_10255;
import net.minecraft.class_243;
import net.minecraft.class_3532;

import calridor.module.Category;
import calridor.module.Setting;
import calridor.util.FastMath;

/**
 * Flies the boat you are riding by driving its velocity directly.
 * <p>
 * Left and right build up an angular velocity ({@link #yawVel}) so a turn
 * spins up and slows down instead of snapping.
 */
public class BoatFly extends calridor.module.Module {

  /** Per-tick retention of angular velocity, so a turn ramps up and stops smoothly. */
  private static final float TURN_DRAG = 0.9F;

  private float yawVel;

  public BoatFly() {
    super("BoatFly", "Fly the boat you are riding", Category.MOVEMENT);
  }

  @Override
  protected void initSettings() {
    addSetting(new Setting("speed", "Speed", 0.5, 0.05, 2.0, 0.05, Setting.Type.SLIDER)
        .tip("Cruise speed in blocks per tick. A vanilla boat tops out\n"
            + "near 0.4 in air, so the default is already slightly over it."));
    addSetting(new Setting("glide", "Glide", 1.0, 0.0, 1.0, 1.0, Setting.Type.BOOLEAN)
        .tip("Ease into and out of the set speed instead of reaching it\n"
            + "the tick the key goes down"));
    addSetting(new Setting("accel", "Acceleration", 0.35, 0.05, 1.0, 0.05, Setting.Type.SLIDER)
        .visible(() -> getSetting("glide").asBoolean()).indent(1)
        .tip("Share of the gap to the target speed closed each tick.\n"
            + "Only used while Glide is on"));
    addSetting(new Setting("vertical", "Vertical", 1.0, 0.0, 1.0, 1.0, Setting.Type.BOOLEAN)
        .tip("Let space lift the boat and shift drop it. Off keeps it\n"
            + "flying flat on whatever horizontal speed it already has"));
    addSetting(new Setting("verticalspeed", "Vertical Speed", 0.3, 0.05, 2.0, 0.05, Setting.Type.SLIDER)
        .visible(() -> getSetting("vertical").asBoolean()).indent(1)
        .tip("Climb and dive speed in blocks per tick"));
    addSetting(new Setting("turnspeed", "Turn Speed", 0.5, 0.05, 3.0, 0.05, Setting.Type.SLIDER)
        .tip("How fast the rudder builds up, in degrees per tick. The\n"
            + "turn rate itself is this divided by the drag, so the slider\n"
            + "is the spin-up rather than the final heading rate"));
    addSetting(new Setting("paddles", "Paddle Animation", 1.0, 0.0, 1.0, 1.0, Setting.Type.BOOLEAN)
        .tip("Keep swinging the paddles and reporting their state to\n"
            + "the server. Vanilla drives the swing off the same keys, so\n"
            + "this only changes how the boat looks, not how it flies"));
  }

  /** True when the module is on and the player is riding this boat. */
  public boolean shouldFly(class_10255 boat) {
    return isEnabled() && mc.field_1724 != null && mc.field_1724.method_5854() == boat;
  }

  /** Fly the boat for this tick. */
  public void fly(class_10255 boat) {
    turn(boat);

    final double yaw = FastMath.toRadians(boat.method_36454());
    final double forward = axis();
    final double targetX = class_3532.method_15374(-yaw) * forward;
    final double targetZ = class_3532.method_15362(yaw) * forward;
    final double hSpeed = class_3532.method_15363(getSetting("speed").asFloat(), 0.05F, 2.0F);
    final double climb = getSetting("vertical").asBoolean()
        ? class_3532.method_15363(getSetting("verticalspeed").asFloat(), 0.05F, 2.0F) * climbAxis()
        : 0.0;

    double velX = hSpeed * targetX;
    double velY = climb;
    double velZ = hSpeed * targetZ;

    if (getSetting("glide").asBoolean()) {
      double accel = class_3532.method_15363(getSetting("accel").asFloat(), 0.05F, 1.0F);
      class_243 velocity = boat.method_18798();
      double horizontal = Math.sqrt(velocity.field_1352 * velocity.field_1352 + velocity.field_1350 * velocity.field_1350);
      if (horizontal > 1.0E-4) {
        velX = velocity.field_1352 + (hSpeed * targetX - velocity.field_1352) * accel;
        velZ = velocity.field_1350 + (hSpeed * targetZ - velocity.field_1350) * accel;
      } else {
        velX = hSpeed * targetX * accel;
        velZ = hSpeed * targetZ * accel;
      }
      // ease the vertical speed as well
      velY = velocity.field_1351 + (climb - velocity.field_1351) * accel;
    }

    boat.method_18800(velX, velY, velZ);
  }

  /** Integrate the rudder keys into an angular velocity and apply it to the heading. */
  private void turn(class_10255 boat) {
    float accel = class_3532.method_15363(getSetting("turnspeed").asFloat(), 0.05F, 3.0F);
    if (mc.field_1690.field_1913.method_1434())
      yawVel -= accel;
    if (mc.field_1690.field_1849.method_1434())
      yawVel += accel;
    yawVel *= TURN_DRAG;
    if (yawVel > -0.001F && yawVel < 0.001F)
      yawVel = 0;
    if (yawVel != 0)
      boat.method_36456(boat.method_36454() + yawVel);
  }

  /** Drive the paddle animation from the movement keys. */
  public void animatePaddles(class_10255 boat) {
    if (!getSetting("paddles").asBoolean()) {
      boat.method_64490(false, false);
      return;
    }
    boolean left = mc.field_1690.field_1913.method_1434();
    boolean right = mc.field_1690.field_1849.method_1434();
    boolean forward = mc.field_1690.field_1894.method_1434();
    // the left paddle works when turning right, and the other way round
    boolean leftMoving = !left && right || forward;
    boolean rightMoving = !right && left || forward;

    boat.method_64490(leftMoving, rightMoving);
  }

  @Override
  public void onTick() {
    if (mc.field_1724 == null || !(mc.field_1724.method_5854() instanceof class_10255))
      yawVel = 0;
  }

  @Override
  public void onEnable() {
    yawVel = 0;
  }

  @Override
  public void onDisable() {
    yawVel = 0;
  }

  /** +1 forward, -1 back, 0 if both or neither. */
  private float axis() {
    boolean fwd = mc.field_1690.field_1894.method_1434();
    boolean back = mc.field_1690.field_1881.method_1434();
    if (fwd == back)
      return 0.0F;
    return fwd ? 1.0F : -1.0F;
  }

  /** +1 jump, -1 sneak, 0 if both or neither. */
  private float climbAxis() {
    boolean up = mc.field_1690.field_1903.method_1434();
    boolean dn = mc.field_1690.field_1832.method_1434();
    if (up == dn)
      return 0.0F;
    return up ? 1.0F : -1.0F;
  }
}
