package net.minecraft;

/** Stand-in of the host (Minecraft's BakedSimpleModel, intermediary class_10819): implemented by the mod. */
public interface class_10819 extends class_10813 {
    /** getModel */
    class_1100 method_68031();

    /** getParent */
    class_10819 method_68038();
}
