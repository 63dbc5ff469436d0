package calridor.module.movement;

import calridor.module.Category;
import calridor.module.Setting;
import calridor.util.FastMath;

public class Bhop extends calridor.module.Module {

  public Bhop() {
    super("Bhop", "Bunny hop for speed", Category.BLATANT);
  }

  @Override
  protected void initSettings() {
    addSetting(new Setting("mode", "Mode", 0, "Simple", "Bypass")
        .tip("Simple = basic hop; Bypass = atan2 diagonal strafe"));
    addSetting(new Setting("speed", "Speed", 0.35, 0.1, 1.0, 0.05, Setting.Type.SLIDER)
        .tip("Horizontal speed multiplier"));
  }

  @Override
  public void onTick() {
    if (mc.field_1724 == null)
      return;
    int mode = (int) getSetting("mode").value;
    double yaw = FastMath.toRadians(mc.field_1724.method_36454());

    if (mc.field_1724.method_24828()) {
      mc.field_1724.method_6043();
      if (mode == 1) {
        float speed = getSetting("speed").asFloat();
        // Bypass mode: small push along the look direction on takeoff
        mc.field_1724.method_5762(-FastMath.sin(yaw) * speed * 0.1, 0, FastMath.cos(yaw) * speed * 0.1);
      }
    }

    if (!mc.field_1724.method_24828()) {
      double fwd = mc.field_1724.field_6250;
      double strafe = mc.field_1724.field_6212;
      if (fwd == 0 && strafe == 0)
        return;

      float speed = getSetting("speed").asFloat();
      double dir = yaw + FastMath.atan2(-strafe, fwd);
      if (mode == 0) {
        mc.field_1724.method_18800(-FastMath.sin(dir) * speed, mc.field_1724.method_18798().field_1351, FastMath.cos(dir) * speed);
      } else {
        double curSpd = FastMath.sqrt(
            mc.field_1724.method_18798().field_1352 * mc.field_1724.method_18798().field_1352
                + mc.field_1724.method_18798().field_1350 * mc.field_1724.method_18798().field_1350);
        if (curSpd < speed * 2.0f) {
          mc.field_1724.method_5762(-FastMath.sin(dir) * speed * 0.03, 0, FastMath.cos(dir) * speed * 0.03);
        }
      }
    }
  }
}
