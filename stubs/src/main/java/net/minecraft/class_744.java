package net.minecraft;

import calridor.accessor.InputAccessor;

/** Stand-in of the host (Minecraft's Input, intermediary class_744): the keys held and the movement vector. */
public class class_744 implements InputAccessor {
    /** playerInput */
    public class_10185 field_54155 = new class_10185(false, false, false, false, false, false, false);
    /** movementVector */
    protected class_241 movementVector = class_241.field_1340;

    /** tick */
    public void method_225() {}

    /** getMovementInput */
    public class_241 method_3128() { return movementVector; }

    @Override
    public class_241 getMovementVector() { return movementVector; }

    @Override
    public void setMovementVector(class_241 v) { movementVector = v; }

    @Override
    public class_10185 getPlayerInput() { return field_54155; }
}
