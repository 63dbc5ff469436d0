package net.minecraft;

import org.joml.Matrix3x2f;

/** Stand-in of the host (Minecraft's VertexConsumer, intermediary class_4588): takes vertices and keeps none. */
public interface class_4588 {
    /** vertex(Matrix3x2f, float, float) */
    default class_4588 method_70815(Matrix3x2f pose, float x, float y) {
        return this;
    }

    /** color(int argb) */
    default class_4588 method_39415(int argb) {
        return this;
    }
}
