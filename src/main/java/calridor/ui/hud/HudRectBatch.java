/*
 * Collects solid rectangles between begin and submit and queues them to the GUI render state as
 * one element. That element uses the class_10799.field_56879 pipeline and an empty texture. begin
 * captures the current pose and scissor and clears the list, rect appends, and submit computes
 * bounds and queues a copy, so the batch can be reused. method_70917 emits four vertices per
 * rectangle through the stored pose.
 */
package calridor.ui.hud;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.class_10799;
import net.minecraft.class_11231;
import net.minecraft.class_11244;
import net.minecraft.class_332;
import net.minecraft.class_4588;
import net.minecraft.class_8030;

import org.joml.Matrix3x2f;

/**
 * Solid color rectangles for the HUD, submitted as a single batch.
 */
public final class HudRectBatch implements class_11244 {
    /**
     * Each rectangle takes five ints, x0, y0, x1, y1 and colour, so rectangle i starts at i * 5.
     */
    private static final int STRIDE = 5;
    private static final class_11231 EMPTY_TEXTURE = class_11231.method_70899();

    private int[] data = new int[64 * STRIDE];
    private int count;
    private final Matrix3x2f pose = new Matrix3x2f();
    private class_8030 scissor;
    private class_8030 bounds;

    public void begin(class_332 ctx) {
        count = 0;
        pose.set(ctx.method_51448());
        scissor = ctx.field_44659.method_70863();
        bounds = null;
    }

    public void rect(int x0, int y0, int x1, int y1, int color) {
        // Zero-area rectangles are dropped. Corners are ordered so that x0 <= x1 and y0 <= y1,
        // which updateBounds relies on: rect(10,5,2,8) is stored as 2,5,10,8.
        if (x0 == x1 || y0 == y1) return;
        if (x0 > x1) { int t = x0; x0 = x1; x1 = t; }
        if (y0 > y1) { int t = y0; y0 = y1; y1 = t; }
        ensure((count + 1) * STRIDE);
        int i = count * STRIDE;
        data[i] = x0;
        data[i + 1] = y0;
        data[i + 2] = x1;
        data[i + 3] = y1;
        data[i + 4] = color;
        count++;
    }

    public int size() { return count; }

    public void submit(class_332 ctx) {
        if (count == 0) return;
        updateBounds();
        // Every submit queues a snapshot, so each queued element keeps the rectangles it had when
        // submitted.
        HudRectBatch copy = new HudRectBatch();
        copy.copyFrom(this);
        ctx.field_59826.method_70919(copy);
    }

    private void copyFrom(HudRectBatch other) {
        // The array is cloned so that rect calls after a later begin leave the queued copy
        // unchanged. pose.set copies values, while the scissor and bounds objects are shared.
        data = other.data.clone();
        count = other.count;
        pose.set(other.pose);
        scissor = other.scissor;
        bounds = other.bounds;
    }

    private void ensure(int length) {
        if (length <= data.length) return;
        // Grows to at least double the current size, copying only the count * STRIDE ints in use.
        int[] next = new int[Math.max(length, data.length * 2)];
        System.arraycopy(data, 0, next, 0, count * STRIDE);
        data = next;
    }

    private void updateBounds() {
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        for (int i = 0; i < count; i++) {
            int r = i * STRIDE;
            minX = Math.min(minX, data[r]);
            minY = Math.min(minY, data[r + 1]);
            maxX = Math.max(maxX, data[r + 2]);
            maxY = Math.max(maxY, data[r + 3]);
        }
        if (minX >= maxX || minY >= maxY) {
            bounds = class_8030.method_48248();
            return;
        }
        // Rectangles (0,0,4,4) and (10,2,12,20) give a local box at 0,0 sized 12x20. It is moved
        // to screen space by method_71523 with the pose, then combined with the scissor through
        // method_49701 when one is set.
        class_8030 local = new class_8030(minX, minY, maxX - minX, maxY - minY);
        class_8030 screen = local.method_71523(pose);
        bounds = scissor == null ? screen : scissor.method_49701(screen);
    }

    public void method_70917(class_4588 consumer) {
        for (int i = 0; i < count; i++) {
            int r = i * STRIDE;
            int x0 = data[r];
            int y0 = data[r + 1];
            int x1 = data[r + 2];
            int y1 = data[r + 3];
            int color = data[r + 4];
            // The corners go in the order (x0,y0), (x0,y1), (x1,y1), (x1,y0), giving one quad per
            // rectangle.
            consumer.method_70815(pose, x0, y0).method_39415(color);
            consumer.method_70815(pose, x0, y1).method_39415(color);
            consumer.method_70815(pose, x1, y1).method_39415(color);
            consumer.method_70815(pose, x1, y0).method_39415(color);
        }
    }

    @Override public RenderPipeline comp_4055() { return class_10799.field_56879; }
    @Override public class_11231 comp_4056() { return EMPTY_TEXTURE; }
    @Override public class_8030 comp_4069() { return scissor; }
    @Override public class_8030 comp_4274() { return bounds; }

}
