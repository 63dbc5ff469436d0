/*
 * Maps world positions to screen coordinates by expressing the offset from the camera in a camera
 * basis and applying a perspective divide. Each public method first compares the camera's
 * position, yaw and pitch with static cached values and, when any differs, refreshCache rebuilds
 * the basis vectors, the tangent of half the field of view, the screen size and two reciprocal
 * scale factors. All state is static and shared by every caller.
 */
package calridor.ui.hud;

import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4184;

import calridor.util.FastMath;

/**
 * 3D to 2D projection helper, accounting for FOV and aspect ratio.
 */
public class ProjectionUtil {

    // Cache for camera values
    private static class_243 cachedCamPos;
    private static float cachedCamYaw;
    private static float cachedCamPitch;
    private static class_243 cachedForward;
    private static class_243 cachedRight;
    private static class_243 cachedUp;
    private static float cachedHalfH;
    private static float cachedSw, cachedSh;
    /**
     * 1 / (tan(fov/2) * aspect) and 1 / tan(fov/2), kept so each projection multiplies instead of
     * dividing.
     */
    private static double invHalfHAspect;
    private static double invHalfH;

    /**
     * Right is taken from the camera yaw and up is built by crossing right with forward, then
     * normalised. This gives the camera basis used in the dot products below.
     */
    private static void refreshCache() {
        class_310 client = class_310.method_1551();
        class_4184 camera = client.field_1773.method_19418();
        cachedCamPos = camera.method_71156();
        cachedCamYaw = camera.method_19330();
        cachedCamPitch = camera.method_19329();
        // Forward uses pitch and yaw, while right uses only yaw and so stays horizontal; for yaw
        // 0, right is (-1, 0, 0).
        cachedForward = class_243.method_1030(cachedCamPitch, cachedCamYaw);
        double yawRad = Math.toRadians(cachedCamYaw);
        cachedRight = new class_243(-Math.cos(yawRad), 0, -Math.sin(yawRad));
        cachedUp = cachedRight.method_1036(cachedForward).method_1029();

        float fov = (float) FastMath.toRadians(
            client.field_1690.method_41808().method_41753());
        // Half the field of view bounds how far camY/camZ may reach before the screen edge: at 70
        // degrees that bound is tan 35° ≈ 0.70.
        cachedHalfH = (float) FastMath.tan(fov / 2.0f);

        cachedSw = client.method_22683().method_4486();
        cachedSh = client.method_22683().method_4502();

        float aspect = cachedSw / cachedSh;
        invHalfHAspect = 1.0 / (cachedHalfH * aspect);
        invHalfH = 1.0 / cachedHalfH;
    }

    /**
     * Only camera position, yaw and pitch are compared, and the other cached values are
     * re-read only when one of them changes. A null cachedCamPos never matches, so the first call
     * always refreshes.
     */
    private static boolean isCacheValid() {
        class_310 client = class_310.method_1551();
        class_4184 camera = client.field_1773.method_19418();
        class_243 camPos = camera.method_71156();
        return camPos.equals(cachedCamPos) &&
               camera.method_19330() == cachedCamYaw &&
               camera.method_19329() == cachedCamPitch;
    }

    /**
     * Project world position to screen, accounting for FOV and aspect ratio.
     */
    public static double[] worldToScreen(class_243 worldPos) {
        class_310 client = class_310.method_1551();
        // Read fresh here; after the cache check it equals the cached position.
        class_243 camPos = client.field_1773.method_19418().method_71156();

        if (!isCacheValid()) {
            refreshCache();
        }

        double rx = worldPos.field_1352 - camPos.field_1352;
        double ry = worldPos.field_1351 - camPos.field_1351;
        double rz = worldPos.field_1350 - camPos.field_1350;

        double camZ = cachedForward.field_1352 * rx + cachedForward.field_1351 * ry + cachedForward.field_1350 * rz;
        // Points behind the camera or within 0.05 along the forward axis return null instead of
        // dividing by a tiny or negative depth.
        if (camZ <= 0.05) return null;

        double camX = cachedRight.field_1352 * rx + cachedRight.field_1351 * ry + cachedRight.field_1350 * rz;
        double camY = cachedUp.field_1352 * rx + cachedUp.field_1351 * ry + cachedUp.field_1350 * rz;

        // Perspective projection accounting for aspect ratio
        double sx = (camX / camZ * invHalfHAspect) * cachedSw / 2.0 + cachedSw / 2.0;
        double sy = -(camY / camZ * invHalfH) * cachedSh / 2.0 + cachedSh / 2.0;

        // The third element is forward depth, not straight-line distance.
        return new double[]{sx, sy, camZ};
    }

    /**
     * Project world position to output array (avoids allocation)
     */
    public static boolean worldToScreen(double worldX, double worldY, double worldZ, double[] out) {
        class_310 client = class_310.method_1551();
        class_243 camPos = client.field_1773.method_19418().method_71156();

        if (!isCacheValid()) {
            refreshCache();
        }

        double rx = worldX - camPos.field_1352;
        double ry = worldY - camPos.field_1351;
        double rz = worldZ - camPos.field_1350;

        double camZ = cachedForward.field_1352 * rx + cachedForward.field_1351 * ry + cachedForward.field_1350 * rz;
        // Also false when out is null or shorter than 3, and out is then left untouched.
        if (camZ <= 0.05 || out == null || out.length < 3) return false;

        double camX = cachedRight.field_1352 * rx + cachedRight.field_1351 * ry + cachedRight.field_1350 * rz;
        double camY = cachedUp.field_1352 * rx + cachedUp.field_1351 * ry + cachedUp.field_1350 * rz;

        out[0] = (camX / camZ * invHalfHAspect) * cachedSw / 2.0 + cachedSw / 2.0;
        out[1] = -(camY / camZ * invHalfH) * cachedSh / 2.0 + cachedSh / 2.0;
        out[2] = camZ;

        return true;
    }

    public static boolean worldToScreen(class_243 worldPos, double[] out) {
        return worldToScreen(worldPos.field_1352, worldPos.field_1351, worldPos.field_1350, out);
    }

    public static double getScale(class_243 worldPos) {
        class_310 client = class_310.method_1551();
        class_243 camPos = client.field_1773.method_19418().method_71156();

        if (!isCacheValid()) {
            refreshCache();
        }

        double camZ = (worldPos.field_1352 - camPos.field_1352) * cachedForward.field_1352 +
                      (worldPos.field_1351 - camPos.field_1351) * cachedForward.field_1351 +
                      (worldPos.field_1350 - camPos.field_1350) * cachedForward.field_1350;

        if (camZ <= 0.05) return 0;

        // Example: a point 4 units ahead gives 0.25; 0 means the point is too near or behind.
        return 1.0 / camZ;
    }
}
