package net.minecraft;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Stand-in of the host (Minecraft's Entity, intermediary class_1297): data holder, no game logic. */
public class class_1297 implements calridor.accessor.EntityAccessor {
    private static int nextId;

    public final class_1937 world;
    public final int id = ++nextId;
    public UUID uuid;
    public String name = getClass().getSimpleName();
    public class_2561 customName;
    public double x, y, z, lastX, lastY, lastZ;
    public float yaw, pitch, lastYaw, lastPitch;
    public class_243 velocity = new class_243(0, 0, 0);
    public class_243 movementMultiplier = new class_243(0, 0, 0);
    public float width = 0.6f, height = 1.8f, eyeHeight = 1.53f;
    public boolean onGround, horizontalCollision, sprinting, sneaking, invisible, glowing, invulnerable,
            touchingWater, inLava, onFire;
    public class_1297 vehicle;
    public class_5529 removalReason;
    public final class_7822 trackedPosition = new class_7822();
    /**
     * Minecraft gives each entity an unseeded random; this stub seeds it with the id, so draws
     * repeat from run to run.
     */
    public final class_5819 random = class_5819.method_43049(id);
    /** age in ticks */
    public int field_6012;
    /** fall distance */
    public double field_6017;

    public class_1297(class_1937 world) {
        this.world = world;
        // Minecraft draws a random UUID; this stub derives it from the id, so the same id always
        // gives the same UUID.
        this.uuid = UUID.nameUUIDFromBytes(("entity:" + id).getBytes(StandardCharsets.UTF_8));
    }

    /** RemovalReason */
    public enum class_5529 { field_26998, field_26999 }

    /** tick */
    public void method_5773() {
        if (standin.Hooks.head(this, "tick")) return;
        method_5670();
        standin.Hooks.tail(this, "tick");
    }

    /** baseTick: the previous position and rotation take the current ones; age grows. */
    public void method_5670() {
        lastX = x; lastY = y; lastZ = z;
        lastYaw = yaw; lastPitch = pitch;
        field_6012++;
    }

    /** setPosition */
    public void method_5814(double x, double y, double z) {
        this.x = x; this.y = y; this.z = z;
        trackedPosition.pos = new class_243(x, y, z);
    }

    @Override
    public void setMovementMultiplier(class_243 multiplier) { movementMultiplier = multiplier; }

    /** shouldRender(double squaredDistance) */
    public boolean method_5640(double distance) {
        var cir = standin.Hooks.<Boolean>headReturnable(this, "shouldRender", distance);
        if (cir.isCancelled()) return cir.getReturnValue();
        // Like Minecraft, this takes the average side of the box times 64, but Minecraft also
        // scales it by the render distance multiplier. Example: width 0.6 and height 1.8 give (0.6
        // + 0.6 + 1.8) / 3 * 64 = 64, so the entity renders below a squared distance of 4096.
        double d = (width + width + height) / 3.0 * 64.0;
        return standin.Hooks.returnValue(this, "shouldRender", distance < d * d, distance);
    }

    /** slowMovement(BlockState, Vec3d) */
    public void method_5844(class_2680 state, class_243 multiplier) {
        if (standin.Hooks.head(this, "slowMovement", state, multiplier)) return;
        field_6017 = 0.0;
        movementMultiplier = multiplier;
        standin.Hooks.tail(this, "slowMovement", state, multiplier);
    }

    /** changeLookDirection(double cursorDeltaX, double cursorDeltaY) */
    public void method_5872(double cursorDeltaX, double cursorDeltaY) {
        if (standin.Hooks.head(this, "changeLookDirection", cursorDeltaX, cursorDeltaY)) return;
        float dp = (float) cursorDeltaY * 0.15f, dy = (float) cursorDeltaX * 0.15f;
        pitch = Math.max(-90f, Math.min(90f, pitch + dp));
        yaw += dy;
        lastPitch = Math.max(-90f, Math.min(90f, lastPitch + dp));
        lastYaw += dy;
        standin.Hooks.tail(this, "changeLookDirection", cursorDeltaX, cursorDeltaY);
    }

    /**
     * adjustMovementForCollisions: the movement of the box stopped at the given shapes and at the block
     * shapes the world holds along it, one axis at a time (y, then x, then z); nothing more.
     */
    public static class_243 method_20736(class_1297 entity, class_243 movement, class_238 box, class_1937 world, List<class_265> shapes) {
        List<class_238> boxes = new ArrayList<>();
        for (class_265 s : shapes) boxes.addAll(s.boxes);
        // Minecraft also collides with the world border and with other entities' shapes; this stub
        // adds only the given shapes and the world's block shapes.
        if (world != null) for (class_265 s : world.method_20812(entity, box.method_18804(movement))) boxes.addAll(s.boxes);
        double[] m = {movement.field_1352, movement.field_1351, movement.field_1350};
        // Minecraft moves on y first and then takes whichever of x and z has the larger movement
        // first; this stub always takes x before z.
        for (int a : new int[]{1, 0, 2}) {
            double[] lo = {box.field_1323, box.field_1322, box.field_1321}, hi = {box.field_1320, box.field_1325, box.field_1324};
            for (class_238 b : boxes) {
                double[] blo = {b.field_1323, b.field_1322, b.field_1321}, bhi = {b.field_1320, b.field_1325, b.field_1324};
                boolean across = true; // overlaps the box on the other two axes
                for (int o = 0; o < 3; o++) if (o != a && (bhi[o] <= lo[o] + 1.0E-7 || blo[o] >= hi[o] - 1.0E-7)) across = false;
                if (!across) continue;
                if (m[a] > 0 && blo[a] >= hi[a] - 1.0E-7) m[a] = Math.min(m[a], blo[a] - hi[a]);
                else if (m[a] < 0 && bhi[a] <= lo[a] + 1.0E-7) m[a] = Math.max(m[a], bhi[a] - lo[a]);
            }
            box = box.method_997(new class_243(a == 0 ? m[0] : 0, a == 1 ? m[1] : 0, a == 2 ? m[2] : 0));
        }
        return new class_243(m[0], m[1], m[2]);
    }

    public int method_5628() { return id; }
    public UUID method_5667() { return uuid; }
    public class_2561 method_5477() { return customName != null ? customName : class_2561.method_43470(name); }
    public boolean method_16914() { return customName != null; }

    public double method_23317() { return x; }
    public double method_23318() { return y; }
    public double method_23321() { return z; }
    /** getEntityPos */
    public class_243 method_73189() { return new class_243(x, y, z); }
    public class_243 method_33571() { return new class_243(x, y + eyeHeight, z); }
    public class_2338 method_24515() { return class_2338.method_49637(x, y, z); }
    /** getLerpedPos */
    public class_243 method_30950(float delta) {
        return new class_243(lastX + (x - lastX) * delta, lastY + (y - lastY) * delta, lastZ + (z - lastZ) * delta);
    }
    /** getCameraPosVec */
    public class_243 method_5836(float delta) {
        class_243 p = method_30950(delta);
        return new class_243(p.field_1352, p.field_1351 + eyeHeight, p.field_1350);
    }
    /** getRandom */
    public class_5819 method_59922() { return random; }
    /** getTrackedPosition */
    public class_7822 method_43389() { return trackedPosition; }
    /** true when the entity moved since the previous tick */
    public boolean method_76798() { return x != lastX || y != lastY || z != lastZ; }

    public float method_17681() { return width; }
    public float method_17682() { return height; }
    public class_238 method_5829() {
        double hw = width / 2.0;
        return new class_238(x - hw, y, z - hw, x + hw, y + height, z + hw);
    }

    public class_243 method_18798() { return velocity; }
    public void method_18800(double vx, double vy, double vz) { velocity = new class_243(vx, vy, vz); }
    public void method_5762(double dx, double dy, double dz) {
        velocity = new class_243(velocity.field_1352 + dx, velocity.field_1351 + dy, velocity.field_1350 + dz);
    }

    public float method_36454() { return yaw; }
    public float method_36455() { return pitch; }
    public void method_36456(float yaw) { this.yaw = yaw; }
    public void method_36457(float pitch) { this.pitch = pitch; }
    /** getYaw(tickDelta) */
    public float method_5705(float delta) { return delta == 1.0f ? yaw : lastYaw + (yaw - lastYaw) * delta; }
    /** getPitch(tickDelta) */
    public float method_5695(float delta) { return delta == 1.0f ? pitch : lastPitch + (pitch - lastPitch) * delta; }
    /** getRotationVector(pitch, yaw) */
    public class_243 method_5631(float pitch, float yaw) { return class_243.method_1030(pitch, yaw); }
    /** getRotationVec(tickDelta) */
    public class_243 method_5828(float delta) { return method_5631(method_5695(delta), method_5705(delta)); }

    public double method_5649(double px, double py, double pz) {
        double dx = x - px, dy = y - py, dz = z - pz;
        return dx * dx + dy * dy + dz * dz;
    }
    public double method_5707(class_243 p) { return method_5649(p.field_1352, p.field_1351, p.field_1350); }
    public double method_5858(class_1297 e) { return method_5649(e.x, e.y, e.z); }
    public float method_5739(class_1297 e) { return (float) Math.sqrt(method_5858(e)); }

    public boolean method_24828() { return onGround; }
    public boolean method_5624() { return sprinting; }
    public void method_5728(boolean sprinting) { this.sprinting = sprinting; }
    public boolean method_5715() { return sneaking; }
    public boolean method_5767() { return invisible; }
    /** setGlowing */
    public void method_5834(boolean glowing) { this.glowing = glowing; }
    /** isInvulnerable */
    public boolean method_5655() { return invulnerable; }
    public boolean method_5799() { return touchingWater; }
    public boolean method_5771() { return inLava; }
    public boolean method_5809() { return onFire; }
    /** canHit */
    public boolean method_5863() { return false; }
    /** isSpectator */
    public boolean method_7325() { return false; }
    /** isTeammate: the stand-in has no teams. */
    public boolean method_5722(class_1297 other) { return false; }

    public boolean method_5765() { return vehicle != null; }
    public class_1297 method_5854() { return vehicle; }
    /** getRootVehicle */
    public class_1297 method_5668() { return vehicle != null ? vehicle.method_5668() : this; }

    public boolean method_5805() { return removalReason == null; }
    public boolean method_31481() { return removalReason != null; }
    /** remove(RemovalReason) */
    public void method_5650(class_5529 reason) { removalReason = reason; }

    /** playSound */
    public void method_5783(class_3414 sound, float volume, float pitch) {
        // This only records the sound; Minecraft plays it at the entity's position unless the
        // entity is silent.
        standin.Record.log("sound", sound + " volume=" + volume + " pitch=" + pitch);
    }

    @Override
    public String toString() { return getClass().getSimpleName() + "[" + name + " id=" + id + "]"; }
}
