package net.minecraft;

/** Stand-in of the host (Minecraft's KeyboardInput, intermediary class_743): reads the movement keys of the options each tick. */
public class class_743 extends class_744 {
    private final class_315 settings;

    public class_743(class_315 settings) {
        this.settings = settings;
    }

    /** tick */
    @Override
    public void method_225() {
        if (standin.Hooks.head(this, "tick")) return;
        field_54155 = new class_10185(settings.field_1894.method_1434(), settings.field_1881.method_1434(),
                settings.field_1913.method_1434(), settings.field_1849.method_1434(), settings.field_1903.method_1434(),
                settings.field_1832.method_1434(), settings.field_1867.method_1434());
        float forward = method_40218(field_54155.comp_3159(), field_54155.comp_3160());
        float sideways = method_40218(field_54155.comp_3161(), field_54155.comp_3162());
        movementVector = new class_241(sideways, forward).method_35581();
        standin.Hooks.tail(this, "tick");
    }

    /** getMovementMultiplier(positive, negative) */
    static float method_40218(boolean positive, boolean negative) {
        return positive == negative ? 0.0f : positive ? 1.0f : -1.0f;
    }
}
