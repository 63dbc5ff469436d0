package calridor.game;

import net.minecraft.class_1657;
import net.minecraft.class_243;

/**
 * Pure rules for one game mode, no I/O, no rendering, no network.
 */
public interface GameRules {

    /** What {@link #onTick} decided the round is doing. */
    public enum Outcome {
        /**
         * How the engine's findings map to these values is up to each mode. KeepUpRules checks a
         * ground touch (END) before out-of-bounds (LOST).
         */
        CONTINUE,   // rally goes on
        POINT,      // a point was scored
        END,        // round over
        LOST        // ball lost
    }

    /** The mode this implementation plays. */
    GameType type();

    /**
     * Spawn the ball for {@code host}. Implementations record the origin into
     * the session as a side effect.
     */
    Ball spawn(GameSession session, class_1657 host);

    /**
     * {@code player} swings at {@code ball}. Returns the post-hit state.
     */
    Ball onContact(GameSession session, Ball ball, class_1657 player, class_243 look);

    /**
     * Judge the ball after a tick and report points/fumbles via {@link Outcome};
     * {@code groundTouched} and {@code outOfBounds} are the engine's findings.
     */
    Outcome onTick(GameSession session, Ball ball, boolean groundTouched, boolean outOfBounds);

    /** May {@code player} TOUCH the shared ball? */
    boolean canContact(GameSession session, class_1657 player, Ball ball);

    /** Throw the ball along {@code look}, with a slight upward lift. */
    default Ball onThrow(GameSession session, Ball ball, class_1657 player, class_243 look) {
        // Look is scaled by 0.9 and 0.12 is added upward. For example, a horizontal look of
        // (1,0,0) gives an impulse of (0.9, 0.12, 0).
        return ball.copy().impulse(look.field_1352 * 0.9, look.field_1351 * 0.9 + 0.12, look.field_1350 * 0.9);
    }

    /** How far a player reaches for the ball. */
    default double reach() { return 0.35; }

    /** Hitbox radius of the ball for contact. */
    default double hitboxRadius() { return 0.0; }

    /** Velocity factor on wall bounce. */
    default double wallBounce() { return 0.0; }

    /** Downward accel per simulated tick. */
    default double gravity() { return 0.03; }

    /** True when a click swings at the ball. */
    default boolean hitOnClick() { return false; }

    /** Is the ball held when it spawns? */
    default boolean startsHeld() { return false; }

    /**
     * True when this game CATCHES the ball instead of hitting it. Default false.
     */
    default boolean isCatch() { return false; }

    /** Minimum ticks between two contacts by one player (debounce). */
    default int contactCooldownTicks() { return 8; }

    /**
     * Default ball lifetime in ticks. KeepUpRules overrides it with 1200.
     */
    default int ballLifeTicks() { return 400; }
}
