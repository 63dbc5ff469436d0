package calridor.game;

import net.minecraft.class_1657;
import net.minecraft.class_243;

/**
 * Keep Up: the ball SPAWNS ABOVE THE HOST'S HEAD and anyone may hit it. Every
 * hit sends it back up; the ball touching the ground ends the round, leaving
 * the bounds or expiring loses it.
 */
public final class KeepUpRules implements GameRules {

    /** Spawn height above the host's feet. */
    public static final double SPAWN_HEIGHT = 4.5;

    public static final double HIT_LIFT       = 0.42; // upward speed a clicked ball starts with
    public static final double HIT_KNOCKBACK  = 0.4;  // horizontal push along the clicker's look
    public static final double WALL_BOUNCE    = 0.95;
    public static final double GRAVITY        = 0.013;       // per tick
    public static final double BALL_HITBOX_RADIUS  = 1.1;
    public static final int    LIFE_TICKS     = 1200;        // ball lifetime in ticks

    public GameType type() { return GameType.KEEPUP; }

    /**
     * The spawn point also becomes the session origin, which centres the out-of-bounds radius and
     * the court fallback.
     */
    public Ball spawn(GameSession session, class_1657 host) {
        double x = host.method_23317();
        double y = host.method_23318() + SPAWN_HEIGHT;
        double z = host.method_23321();
        session.originX = x;
        session.originY = y;
        session.originZ = z;
        return Ball.at(x, y, z).withLife(LIFE_TICKS);
    }

    public Ball onContact(GameSession session, Ball ball, class_1657 player, class_243 look) {
        Ball next = ball.copy();
        // Horizontal velocity is replaced, not added, so incoming sideways speed is discarded. For
        // example, a look of (0,0,1) gives vz 0.4 and vx 0.
        next.vx = look.field_1352 * HIT_KNOCKBACK;
        next.vz = look.field_1350 * HIT_KNOCKBACK;
        // Every hit sets the same upward speed, whatever the ball was doing.
        next.vy = HIT_LIFT;
        return next.clamp();
    }

    public GameRules.Outcome onTick(GameSession session, Ball ball, boolean groundTouched,
                                    boolean outOfBounds) {
        // A ground touch is judged before bounds, so a ball landing outside the bounds ends the
        // round rather than being lost.
        if (groundTouched) return GameRules.Outcome.END;
        if (outOfBounds) return GameRules.Outcome.LOST;
        if (ball.expired()) return GameRules.Outcome.LOST;
        return GameRules.Outcome.CONTINUE;
    }

    // Anyone may hit the ball.
    public boolean canContact(GameSession session, class_1657 player, Ball ball) { return true; }

    public double hitboxRadius() { return BALL_HITBOX_RADIUS; }
    /**
     * 1.1 + 0.6 = 1.7 blocks.
     */
    public double reach() { return BALL_HITBOX_RADIUS + 0.6; }   // hitbox radius plus 0.6 of reach
    public double wallBounce() { return WALL_BOUNCE; }
    public double gravity() { return GRAVITY; }
    public boolean hitOnClick() { return true; }
    /**
     * Shorter than the default 8 ticks, allowing quicker repeat hits.
     */
    public int contactCooldownTicks() { return 6; }
    public int ballLifeTicks() { return LIFE_TICKS; }
}
