package net.minecraft;

import org.joml.Quaternionf;

/** Stand-in of the host (Minecraft's Camera, intermediary class_4184): data holder of position and rotation, no game logic. */
public class class_4184 {
    private class_243 field_18712 = new class_243(0, 0, 0);
    private boolean field_18719;
    private float field_18718, field_18717; // yaw, pitch
    /** rotation */
    protected Quaternionf field_21518 = new Quaternionf();

    /** update: follows the focused entity's position and look. */
    public void method_19321(class_1937 area, class_1297 focusedEntity, boolean thirdPerson, boolean inverseView, float tickDelta) {
        if (standin.Hooks.head(this, "update", area, focusedEntity, thirdPerson, inverseView, tickDelta)) return;
        // inverseView is ignored, while the game turns the camera round for the front view.
        field_18719 = thirdPerson;
        if (focusedEntity != null) {
            method_19325(focusedEntity.method_5705(tickDelta), focusedEntity.method_5695(tickDelta));
            class_243 pos = focusedEntity.method_73189();
            // No third-person pull-back here, while the game moves the camera back from the entity
            // in third person.
            method_19327(pos.field_1352, pos.field_1351, pos.field_1350);
        }
        standin.Hooks.tail(this, "update", area, focusedEntity, thirdPerson, inverseView, tickDelta);
    }

    /** setRotation */
    protected void method_19325(float yaw, float pitch) {
        field_18718 = yaw;
        field_18717 = pitch;
        field_21518.rotationYXZ((float) Math.PI - (float) Math.toRadians(yaw), (float) -Math.toRadians(pitch), 0f);
    }

    /** setPos */
    protected void method_19327(double x, double y, double z) {
        field_18712 = new class_243(x, y, z);
    }

    /** getYaw */
    public float method_19330() { return field_18718; }

    /** getPitch */
    public float method_19329() { return field_18717; }

    /** getCameraPos */
    public class_243 method_71156() {
        return field_18712;
    }

    /** isThirdPerson */
    public boolean method_19333() {
        var cir = standin.Hooks.<Boolean>headReturnable(this, "isThirdPerson");
        if (cir.isCancelled()) return cir.getReturnValue();
        return standin.Hooks.returnValue(this, "isThirdPerson", field_18719);
    }
}
