/*
 * Draw calls only bump draws and add nothing to field_59826, unlike the game, which queues
 * elements there for rendering.
 */
package net.minecraft;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import org.joml.Matrix3x2fStack;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Stand-in of the host (Minecraft's DrawContext, intermediary class_332): draws nothing; draw calls
 * are counted in {@link #draws}, the pose and scissor stacks are kept.
 */
public class class_332 {
    /** scissorStack */
    public final class_8214 field_44659 = new class_8214();
    /** the GUI render state the elements are added to */
    public final RenderState field_59826 = new RenderState();
    private final Matrix3x2fStack matrices = new Matrix3x2fStack(16);
    private final int scaledWidth;
    private final int scaledHeight;
    /** number of draw calls made (stand-in bookkeeping) */
    public int draws;

    public class_332(int scaledWidth, int scaledHeight) {
        this.scaledWidth = scaledWidth;
        this.scaledHeight = scaledHeight;
    }

    /** getScaledWindowWidth */
    public int method_51421() { return scaledWidth; }

    /** getScaledWindowHeight */
    public int method_51443() { return scaledHeight; }

    /** getMatrices */
    public Matrix3x2fStack method_51448() { return matrices; }

    /** enableScissor(x1, y1, x2, y2) */
    public void method_44379(int x1, int y1, int x2, int y2) {
        class_8030 rect = new class_8030(x1, y1, x2 - x1, y2 - y1), last = field_44659.stack.peek();
        if (last != null) rect = last.method_49701(rect);
        field_44659.stack.push(rect != null ? rect : class_8030.method_48248());
    }

    /** disableScissor */
    public void method_44380() {
        if (field_44659.stack.isEmpty()) throw new IllegalStateException("Scissor stack underflow");
        field_44659.stack.pop();
    }

    /** fill(x1, y1, x2, y2, color) */
    public void method_25294(int x1, int y1, int x2, int y2, int color) { draws++; }

    /** drawTextWithShadow(TextRenderer, String, x, y, color) */
    public void method_25303(class_327 textRenderer, String text, int x, int y, int color) { draws++; }

    /** drawCenteredTextWithShadow(TextRenderer, String, centerX, y, color) */
    public void method_25300(class_327 textRenderer, String text, int centerX, int y, int color) { draws++; }

    /** drawText(TextRenderer, String, x, y, color, shadow) */
    public void method_51433(class_327 textRenderer, String text, int x, int y, int color, boolean shadow) { draws++; }

    /** drawTexture(pipeline, id, x, y, u, v, width, height, regionWidth, regionHeight, textureWidth, textureHeight, color) */
    public void method_25293(RenderPipeline pipeline, class_2960 texture, int x, int y, float u, float v,
                             int width, int height, int regionWidth, int regionHeight,
                             int textureWidth, int textureHeight, int color) { draws++; }

    /** addEntity(state, scale, translation, rotation, overrideCameraAngle, x1, y1, x2, y2) */
    public void method_70856(class_10017 state, float scale, Vector3f translation, Quaternionf rotation,
                             Quaternionf overrideCameraAngle, int x1, int y1, int x2, int y2) { draws++; }

    /** Stand-in of the host's ScissorStack. */
    public static final class class_8214 {
        final Deque<class_8030> stack = new ArrayDeque<>();

        /** peekLast: the innermost scissor, or null. */
        public class_8030 method_70863() { return stack.peek(); }
    }

    /** Stand-in of the host's GUI render state (its type is never named by the mod): the elements added. */
    public static final class RenderState {
        public final List<class_11244> elements = new ArrayList<>();

        /** addSimpleElement */
        public void method_70919(class_11244 element) { elements.add(element); }

        /** addPreparedTextElement */
        public void method_71997(class_11244 element) { elements.add(element); }
    }
}
