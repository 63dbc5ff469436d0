package net.minecraft;

/** Stand-in of the host (Minecraft's EntityAttributeInstance, intermediary class_1324): holds a base value. */
public class class_1324 {
    public final class_6880<class_1320> attribute;
    /**
     * Returned unclamped; the game clamps to the attribute's range.
     */
    public double baseValue;

    public class_1324(class_6880<class_1320> attribute) {
        this.attribute = attribute;
        this.baseValue = attribute.comp_349().defaultValue;
    }

    /** setBaseValue */
    public void method_6192(double value) { baseValue = value; }
    /** getValue (the stand-in has no modifiers) */
    public double method_6194() { return baseValue; }
}
