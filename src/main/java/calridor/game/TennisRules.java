package calridor.game;

import net.minecraft.class_1657;
import net.minecraft.class_243;

/*
 * Tennis: a volley mini-game.
 *
 * One player serves a ball from the camera; the other side hits it back by clicking
 * in its direction. A grounded or out-of-bounds ball ends the point; a ball that
 * outlives its life ticks is lost.
 *
 * balance: outgoing speed halves the incoming and adds a base return. clamp the
 * result to 0.7..1.7 so weak hits still carry and strong ones stay catchable.
 */
public final class TennisRules implements GameRules {

    private static final double SERVE_SPEED = 0.85;
    private static final double RETURN_KEEP = 0.5;
    private static final double RETURN_FLOOR = 0.7;
    private static final double RETURN_CEILING = 1.7;
    private static final double SERVE_OFFSET = 1.2;
    private static final int LIFE_TICKS = 400;

    @Override
    public GameType type() {
        return GameType.TENNIS;
    }

    @Override
    public Ball spawn(GameSession session, class_1657 host) {
        class_243 eye = host.method_33571();
        class_243 look = host.method_5828(1.0F);
        double sx = eye.field_1352 + look.field_1352 * SERVE_OFFSET;
        double sy = eye.field_1351 + look.field_1351 * SERVE_OFFSET;
        double sz = eye.field_1350 + look.field_1350 * SERVE_OFFSET;
        session.originX = sx;
        session.originY = sy;
        session.originZ = sz;
        // the serve point becomes the court origin
        session.recomputeCourt();
        return new Ball(sx, sy, sz,
                look.field_1352 * SERVE_SPEED, look.field_1351 * SERVE_SPEED,
                look.field_1350 * SERVE_SPEED)
            .withLife(LIFE_TICKS);
    }

    @Override
    public Ball onContact(GameSession session, Ball ball, class_1657 player,
                          class_243 look) {
        // blend the incoming speed into the return, then clamp. no zero-speed dribbles
        // and no unhittable rockets regardless of how hard the serve came in.
        double speed = Math.max(RETURN_FLOOR, Math.min(RETURN_CEILING,
            ball.speed() * RETURN_KEEP + RETURN_FLOOR));
        Ball next = ball.copy();
        next.vx = look.field_1352 * speed;
        next.vy = look.field_1351 * speed;
        next.vz = look.field_1350 * speed;
        return next.clamp();
    }

    @Override
    public Outcome onTick(GameSession session, Ball ball, boolean groundTouched, boolean outOfBounds) {
        if (groundTouched) return Outcome.POINT;
        if (outOfBounds) return Outcome.POINT;
        if (ball.expired()) return Outcome.LOST;
        return Outcome.CONTINUE;
    }

    @Override
    public boolean canContact(GameSession session, class_1657 player,
                              Ball ball) {
        if (player == null) return false;
        // no hitting your own return. a player can only volley the other side's shot.
        return !player.method_5477().getString().equals(session.lastHitter);
    }

    @Override
    public double reach() {
        return 0.35;
    }

    @Override
    public boolean hitOnClick() {
        return true;
    }

    @Override
    public int ballLifeTicks() {
        return LIFE_TICKS;
    }
}
