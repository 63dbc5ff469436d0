/*
 * Static, stateless geometry helpers for Ball. sweep tests the ball's move from its previous
 * position against grown player boxes. aimed tests a player's look ray against a cube around the
 * ball. The block helpers cast the same previous-to-current segment into the world to report a
 * hit, test one block position, or reflect velocity off the struck face. The world helpers return
 * false or null when world or context is null.
 */
package calridor.game;

import java.util.List;
import java.util.Optional;

import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_3959;
import net.minecraft.class_3965;

public final class BallPhysics {

    public static final double RACKET_REACH = 0.35;

    /**
     * The reach CatchRules.reach() returns, larger than RACKET_REACH; sweep grows each player box
     * by the reach it is given.
     */
    public static final double CATCH_REACH = 0.60;

    private BallPhysics() {}

    public record Contact(class_1657 player, class_243 pos, double distSq) {}

    /**
     * Tests the segment from the previous to the current ball position against each candidate's
     * box grown by reach. Returns the crossed candidate, or the one the ball stayed within, nearest
     * the start, or null if none.
     */
    public static Contact sweep(double prevX, double prevY, double prevZ, Ball ball,
                                List<class_1657> candidates, double reach) {
        if (candidates == null || candidates.isEmpty()) return null;

        class_243 from = new class_243(prevX, prevY, prevZ);
        class_243 to = new class_243(ball.x, ball.y, ball.z);

        // When the ball barely moved, the end point is raised by 0.0001 so the two ends of the
        // segment differ.
        if (from.method_1025(to) < 1.0e-9) to = to.method_1031(0, 0.0001, 0);

        Contact best = null;
        double bestDist = Double.MAX_VALUE;

        for (class_1657 p : candidates) {
            if (p == null || !p.method_5805()) continue;
            class_238 box = p.method_5829().method_1014(reach);
            // If both ends lie inside the grown box, the contact point is the start, with distance
            // 0; otherwise the segment crossing is used.
            Optional<class_243> hit = box.method_1006(from) && box.method_1006(to) ? Optional.of(from) : box.method_992(from, to);
            if (hit.isEmpty()) continue;

            // Strict less-than keeps the earlier candidate in the list when two are tied.
            double d = from.method_1025(hit.get());
            if (d < bestDist) {
                bestDist = d;
                best = new Contact(p, hit.get(), d);
            }
        }
        return best;
    }

    /**
     * Returns where the ray from the eye, reach long along method_5828(1.0f), enters a cube of
     * half-size hitboxRadius around the ball, the eye itself when it is inside, or null on a miss.
     */
    public static class_243 aimed(class_1657 player, Ball ball, double hitboxRadius, double reach) {
        class_243 eye = player.method_33571();
        class_243 end = eye.method_1019(player.method_5828(1.0f).method_1021(reach));
        class_238 hitbox = new class_238(
                ball.x - hitboxRadius, ball.y - hitboxRadius, ball.z - hitboxRadius,
                ball.x + hitboxRadius, ball.y + hitboxRadius, ball.z + hitboxRadius);
        return hitbox.method_1006(eye) ? eye : hitbox.method_992(eye, end).orElse(null);
    }

    public static boolean hitBlockOnPath(class_1937 world, class_1297 context,
                                         double prevX, double prevY, double prevZ, Ball ball) {
        if (world == null || context == null) return false;
        return hitBlockOnRay(world, context,
                new class_243(prevX, prevY, prevZ),
                new class_243(ball.x, ball.y, ball.z));
    }

    public static boolean hitBlockOnRay(class_1937 world, class_1297 context,
                                        class_243 from, class_243 to) {
        if (world == null || context == null) return false;
        // A near-zero segment reports no hit without casting.
        if (from.method_1025(to) < 1.0e-9) return false;
        class_3959 ctx = new class_3959(from, to,
                class_3959.class_3960.field_17558,
                class_3959.class_242.field_1348,
                context);
        class_239 result = world.method_17742(ctx);
        // Only a result of kind field_1332 counts; a null result or any other kind gives false.
        return result != null && result.method_17783() == class_239.class_240.field_1332;
    }

    public static boolean insideBlock(class_1937 world, double x, double y, double z) {
        if (world == null) return false;
        class_2338 pos = class_2338.method_49637(x, y, z);
        class_2680 state = world.method_8320(pos);
        // Both tests must hold for the position rounded by method_49637, so a state that
        // method_26215 accepts is never inside.
        return !state.method_26215() && state.method_26212(world, pos);
    }

    public record Bounce(class_2350 side, Ball ball) {}

    public static Bounce bounceOff(class_1937 world, class_1297 context,
                                   double prevX, double prevY, double prevZ, Ball ball, double restitution) {
        // A restitution of zero or less returns null, the same as a miss.
        if (world == null || context == null || restitution <= 0.0) return null;
        class_243 from = new class_243(prevX, prevY, prevZ);
        class_243 to = new class_243(ball.x, ball.y, ball.z);
        if (from.method_1025(to) < 1.0e-9) return null;

        class_3959 ctx = new class_3959(from, to,
                class_3959.class_3960.field_17558,
                class_3959.class_242.field_1348,
                context);
        class_239 result = world.method_17742(ctx);
        if (result == null || result.method_17783() != class_239.class_240.field_1332) return null;

        class_3965 block = (class_3965) result;
        class_243 normal = class_243.method_24954(block.method_17780().method_62675());

        // Works on a copy, so the ball passed in keeps its position and velocity.
        Ball next = ball.copy();
        // Reflects velocity by subtracting twice its component along the normal, then scales by
        // restitution. For example, vy -0.5 against normal (0,1,0) with restitution 0.6 gives
        // along -0.5 and new vy (-0.5 + 1.0) times 0.6, which is 0.3.
        double along = next.vx * normal.field_1352 + next.vy * normal.field_1351 + next.vz * normal.field_1350;
        next.vx = (next.vx - 2.0 * along * normal.field_1352) * restitution;
        next.vy = (next.vy - 2.0 * along * normal.field_1351) * restitution;
        next.vz = (next.vz - 2.0 * along * normal.field_1350) * restitution;

        // Places the ball 0.0001 off the hit point along the normal, so the next segment starts
        // just off the face rather than on it.
        class_243 at = result.method_17784().method_1019(normal.method_1021(1.0e-4));
        next.x = at.field_1352;
        next.y = at.field_1351;
        next.z = at.field_1350;

        return new Bounce(block.method_17780(), next);
    }
}
