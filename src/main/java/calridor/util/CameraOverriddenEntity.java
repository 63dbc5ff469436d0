package calridor.util;

/**
 * Accessor for the camera override that freelook keeps on an entity:
 * a pitch / yaw pair used instead of the entity's own rotation, plus
 * a position anchor that can be checked and reset.
 */
public interface CameraOverriddenEntity {
    /** Virtual camera pitch in degrees. */
    float freelook$getCameraPitch();

    /** Virtual camera yaw in degrees. */
    float freelook$getCameraYaw();

    /** Stamp the override rotation. */
    void freelook$setCameraPitch(float pitch);
    /**
     * Yaw counterpart of the pitch setter, also in degrees.
     */
    void freelook$setCameraYaw(float yaw);

    /** {@code true} while an anchor is held. */
    boolean freelook$hasAnchor();

    /** Discard the anchor. */
    void freelook$resetAnchor();
}
