package calridor.detect;

/**
 * One recorded attack against another player, with the attacker geometry and the client tick.
 */
public record HitSample(
    long clientTick,
    int victimId,
    double eyeToHitbox,
    double angularError,
    int ticksOnTarget,
    boolean victimMoving,
    boolean attackerMoving,
    float attackerYaw,
    float attackerPitch
) {}
