package net.minecraft;

/** Stand-in of the host (Minecraft's FeatureRendererContext, intermediary class_3883). */
public interface class_3883<S extends class_10017, M> {
    /** getModel */
    M method_4038();
}
