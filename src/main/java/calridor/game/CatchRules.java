/*
 * Rules for a catch game. The host serves the ball from in front of their eye along their look. A
 * contact pins the ball to the catching player with zero velocity, and a throw launches a fresh
 * ball from that player's eye. While a holder is set, only expiry ends play and no contact is
 * allowed; a free ball ends on ground contact and is lost when out of bounds or expired.
 */
package calridor.game;

import net.minecraft.class_1657;
import net.minecraft.class_243;

public final class CatchRules implements GameRules {

    private static final double SERVE_SPEED = 0.9;
    private static final double SERVE_OFFSET = 1.2;

    private static final double THROW_SPEED = 1.0;
    private static final double THROW_LIFT = 0.12;

    private static final int LIFE_TICKS = 600;

    @Override public GameType type() { return GameType.CATCH; }

    @Override
    public Ball spawn(GameSession s, class_1657 host) {
        class_243 eye = host.method_33571();
        class_243 look = host.method_5828(1.0f);
        // The serve point lies 1.2 look-lengths from the eye; for example, look (1,0,0) from eye
        // (1,65,0) serves from (2.2,65,0) with velocity (0.9,0,0).
        double sx = eye.field_1352 + look.field_1352 * SERVE_OFFSET;
        double sy = eye.field_1351 + look.field_1351 * SERVE_OFFSET;
        double sz = eye.field_1350 + look.field_1350 * SERVE_OFFSET;
        // The serve point is also stored on the session as its origin.
        s.originX = sx; s.originY = sy; s.originZ = sz;
        return new Ball(sx, sy, sz,
                look.field_1352 * SERVE_SPEED,
                look.field_1351 * SERVE_SPEED,
                look.field_1350 * SERVE_SPEED).withLife(LIFE_TICKS);
    }

    @Override
    public Ball onContact(GameSession s, Ball b, class_1657 player, class_243 look) {
        // The copy keeps ticks, life and gravity from b; only position and velocity change.
        Ball held = b.copy();
        held.x = player.method_23317();
        held.y = player.method_33571().field_1351;
        held.z = player.method_23321();
        held.vx = 0; held.vy = 0; held.vz = 0;
        return held;
    }

    @Override
    public Ball onThrow(GameSession s, Ball b, class_1657 player, class_243 look) {
        class_243 eye = player.method_33571();
        // Starts one look-length ahead of the eye with an extra 0.12 upward velocity; for example,
        // a look of (0,0,1) gives velocity (0, 0.12, 1.0).
        Ball thrown = new Ball(
                eye.field_1352 + look.field_1352,
                eye.field_1351 + look.field_1351,
                eye.field_1350 + look.field_1350,
                look.field_1352 * THROW_SPEED,
                look.field_1351 * THROW_SPEED + THROW_LIFT,
                look.field_1350 * THROW_SPEED);
        // A new ball starts at tick 0 with the full 600-tick life, whatever the state of b; clamp
        // then bounds its position and velocity.
        thrown.life = LIFE_TICKS;
        return thrown.clamp();
    }

    @Override
    public Outcome onTick(GameSession s, Ball b, boolean groundTouched, boolean outOfBounds) {
        // Order matters here. A held ball ignores the ground and bounds flags, and for a free
        // ball, ground contact ends play before out of bounds or expiry can mark it lost.
        if (s.holderName != null) return b.expired() ? Outcome.LOST : Outcome.CONTINUE;
        if (groundTouched) return Outcome.END;
        if (outOfBounds) return Outcome.LOST;
        if (b.expired()) return Outcome.LOST;
        return Outcome.CONTINUE;
    }

    @Override
    public boolean canContact(GameSession s, class_1657 player, Ball b) {
        // No contact is allowed while someone holds the ball; otherwise any non-null player may
        // make contact.
        if (s.holderName != null) return false;
        return player != null;
    }

    @Override public boolean isCatch() { return true; }
    @Override public boolean startsHeld() { return true; }
    @Override public boolean hitOnClick() { return false; }

    @Override public double reach() { return BallPhysics.CATCH_REACH; }
    @Override public int contactCooldownTicks() { return 6; }
    @Override public int ballLifeTicks() { return LIFE_TICKS; }
}
