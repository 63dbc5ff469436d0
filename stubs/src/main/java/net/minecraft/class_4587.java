package net.minecraft;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/** Stand-in of the host (Minecraft's MatrixStack, intermediary class_4587): a real stack of JOML matrices, no game logic. */
public class class_4587 {
    /**
     * This holds only position matrices. Minecraft's entries also carry a normal matrix that scale
     * and rotation update.
     */
    private final Deque<Matrix4f> stack = new ArrayDeque<>();

    public class_4587() {
        stack.push(new Matrix4f());
    }

    /** push */
    public void method_22903() {
        stack.push(new Matrix4f(stack.peek()));
    }

    /** pop */
    public void method_22909() {
        stack.pop();
    }

    /** translate(double, double, double) */
    public void method_22904(double x, double y, double z) {
        stack.peek().translate((float) x, (float) y, (float) z);
    }

    /** translate(float, float, float) */
    public void method_46416(float x, float y, float z) {
        stack.peek().translate(x, y, z);
    }

    /** scale */
    public void method_22905(float x, float y, float z) {
        stack.peek().scale(x, y, z);
    }

    /** multiply(Quaternionf) */
    public void method_22907(Quaternionf rotation) {
        stack.peek().rotate(rotation);
    }
}
