package net.minecraft;

/** Stand-in of the host (Minecraft's OrderedRenderCommandQueue, intermediary class_11659): takes draw commands and keeps none. */
public interface class_11659 {
    /** submitBlockStateModel */
    default void method_73484(class_4587 matrices, class_1921 layer, class_1087 model, float red, float green, float blue,
                              int light, int overlay, int outlineColor) {
    }
}
