package calridor.detect;

/** One client rotation snapshot. x/y/z are the attacker eye position that produced this rotation. */
public record RotationSample(long clientTick, float yaw, float pitch, double x, double y, double z) {}
