package net.minecraft;

import org.joml.Matrix4f;

/** Stand-in of the host (Minecraft's GameRenderer, intermediary class_757): holds the camera, draws nothing. */
public class class_757 {
    private final class_4184 field_18765 = new class_4184();

    /** getCamera */
    public class_4184 method_19418() {
        return field_18765;
    }

    /** getBasicProjectionMatrix(float fov in degrees): a square perspective. */
    public Matrix4f method_22973(float fov) {
        var cir = standin.Hooks.<Matrix4f>headReturnable(this, "getBasicProjectionMatrix", fov);
        if (cir.isCancelled()) return cir.getReturnValue();
        // Aspect ratio is fixed at 1 here, where Minecraft uses the window's width over height.
        Matrix4f matrix = new Matrix4f().perspective((float) Math.toRadians(fov), 1f, 0.05f, 1024f);
        return standin.Hooks.returnValue(this, "getBasicProjectionMatrix", matrix, fov);
    }

    /** renderHand */
    public void method_3172(float tickProgress, boolean sleeping, Matrix4f positionMatrix) {
        if (standin.Hooks.head(this, "renderHand", tickProgress, sleeping, positionMatrix)) return;
        standin.Hooks.tail(this, "renderHand", tickProgress, sleeping, positionMatrix);
    }

    /** the hurt tilt applied in the last frame: the player's hurt time, 0 when none or when skipped */
    public int hurtTilt;

    /** tiltViewWhenHurt */
    public void method_3198(class_4587 matrices, float tickProgress) {
        hurtTilt = 0;
        if (standin.Hooks.head(this, "tiltViewWhenHurt", matrices, tickProgress)) return;
        class_746 p = class_310.method_1551().field_1724;
        // Only records the hurt time; Minecraft tilts the view by rotating the matrices.
        hurtTilt = p == null ? 0 : p.field_6235;
    }

    /** getFov: the default 70 degrees. */
    public float method_3196(class_4184 camera, float tickProgress, boolean changingFov) {
        var cir = standin.Hooks.<Float>headReturnable(this, "getFov", camera, tickProgress, changingFov);
        if (cir.isCancelled()) return cir.getReturnValue();
        return standin.Hooks.returnValue(this, "getFov", 70f, camera, tickProgress, changingFov);
    }
}
