/*
 * Draws a string that rarely changes by laying it out once at the origin and replaying the stored
 * quads every frame. draw compares the string, colour, shadow flag, renderer, GUI scale and
 * generation with the values kept from the last rebuild, and on any difference rebuild runs the
 * layout. GroupCollector sorts each emitted element into a Group by pipeline and texture. Later
 * draws only rewrite each Group's pose and scissor and hand the same Group objects to the render
 * state; when no groups exist, immediate text is drawn instead.
 */
package calridor.ui.hud;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_11231;
import net.minecraft.class_11244;
import net.minecraft.class_11767;
import net.minecraft.class_12237;
import net.minecraft.class_2477;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4588;
import net.minecraft.class_5348;
import net.minecraft.class_5481;
import net.minecraft.class_8030;

import org.joml.Matrix3x2f;
import org.joml.Matrix4f;

/**
 * Retained text for dynamic HUD strings.
 *
 * <p>After one untransformed layout pass the glyph quads are cached, grouped by
 * render pipeline and texture, and each group is submitted again every frame
 * through the GUI render state with the current pose translated to the draw
 * position. The cache is rebuilt when the text, colour, shadow, font, GUI scale
 * or the global generation (see {@link #invalidateAll()}) changes.
 */
public final class HudText {

    private String text = "";
    private int color;
    private boolean shadow;
    private class_327 renderer;
    /**
     * A scale of -1 and a generation of -1 never match live values, since GENERATION starts at 0,
     * so the first draw always rebuilds.
     */
    private int scale = -1;
    private int width;
    private long generation = -1L;
    private final List<Group> groups = new ArrayList<>();
    private static long GENERATION;

    /**
     * Each instance compares its own generation with this shared counter, so one increment makes
     * every instance rebuild on its next draw.
     */
    public static void invalidateAll() {
        GENERATION += 1L;
    }

    public void draw(class_332 ctx, class_327 tr, String value, int x, int y, int argb, boolean shadow) {
        if (value == null) value = "";
        int guiScale = class_310.method_1551().method_22683().method_4495();
        if (!value.equals(text) || argb != color || shadow != this.shadow || tr != renderer
                || guiScale != scale || generation != GENERATION)
            rebuild(tr, value, argb, shadow, guiScale);

        if (groups.isEmpty()) {
            // Nothing retained (empty text or the layout pass failed): draw the
            // text immediately instead.
            if (!value.isEmpty()) {
                if (shadow) ctx.method_25303(tr, value, x, y, argb);
                else ctx.method_51433(tr, value, x, y, argb, false);
            }
            return;
        }
        // Read once per call and stored on each group, which reports it back through comp_4069.
        class_8030 scissor = ctx.field_44659.method_70863();
        for (int i = 0, n = groups.size(); i < n; i++) {
            Group g = groups.get(i);
            // The glyphs were laid out at 0,0, so this translation alone places them; set()
            // overwrites the pose left by the previous frame.
            g.pose.set(ctx.method_51448()).translate(x, y);
            g.scissor = scissor;
            ctx.field_59826.method_71997(g);
        }
    }

    /**
     * Zero until a non-empty rebuild; if the layout threw, this is the plain width from
     * method_1727.
     */
    public int width() {
        return width;
    }

    private void rebuild(class_327 tr, String value, int argb, boolean shadow, int guiScale) {
        // The key fields are stored before the layout runs, so a layout that throws is not retried
        // every frame; the immediate fallback is used until some key value changes.
        text = value;
        color = argb;
        this.shadow = shadow;
        renderer = tr;
        scale = guiScale;
        generation = GENERATION;
        groups.clear();
        try {
            class_5481 ordered = class_2477.method_10517().method_30934(
                    class_5348.method_29430(value));
            if (ordered == null || value.isEmpty()) { width = 0; return; }
            width = tr.method_30880(ordered);
            class_327.class_11465 drawable = tr.method_71795(ordered, 0f, 0f, argb,
                                                             shadow, false, 0);
            // A null drawable keeps the measured width but leaves no groups, so draw() uses
            // immediate text.
            if (drawable == null) return;
            GroupCollector collector = new GroupCollector(groups);
            drawable.method_71801(collector);
        } catch (Throwable ignored) {
            // Fall back to the plain width; draw() then uses immediate text.
            width = tr.method_1727(value);
            groups.clear();
        }
    }

    private static final class GroupCollector implements class_327.class_11464 {
        private final List<Group> groups;

        GroupCollector(List<Group> groups) { this.groups = groups; }

        @Override public void method_71797(class_11767.class_12238 glyph) { add(glyph); }

        @Override public void method_71798(class_11767 rectangle) { add(rectangle); }

        /**
         * Elements of this kind are not collected, so they are not part of the replayed text.
         */
        @Override public void method_75775(class_12237 rect) {}

        /**
         * Groups are matched by identity of pipeline and texture with a linear scan, so they keep
         * first-appearance order: elements on textures T1, T2, T1 give two groups, the first
         * holding two elements.
         */
        private void add(class_11767 drawable) {
            RenderPipeline pipeline = drawable.method_73400();
            GpuTextureView texture = drawable.comp_4629();
            for (int i = 0, n = groups.size(); i < n; i++) {
                Group g = groups.get(i);
                if (g.pipeline == pipeline && g.texture == texture) {
                    g.glyphs.add(drawable);
                    return;
                }
            }
            Group g = new Group(pipeline, texture);
            g.glyphs.add(drawable);
            groups.add(g);
        }
    }

    private static final class Group implements class_11244 {
        final RenderPipeline pipeline;
        final GpuTextureView texture;
        final class_11231 textureSetup;
        final List<class_11767> glyphs = new ArrayList<>();
        final Matrix3x2f pose = new Matrix3x2f();
        class_8030 scissor;

        Group(RenderPipeline pipeline, GpuTextureView texture) {
            this.pipeline = pipeline;
            this.texture = texture;
            // Built once per group with NEAREST filtering and reused for every frame.
            this.textureSetup = class_11231.method_70902(texture,
                    RenderSystem.getSamplerCache().method_75294(FilterMode.NEAREST));
        }

        @Override public void method_70917(class_4588 consumer) {
            // Rebuilt on each emit, so every element uses the pose written by the latest draw().
            Matrix4f matrix = new Matrix4f().mul(pose);
            for (int i = 0, n = glyphs.size(); i < n; i++)
                glyphs.get(i).method_73403(matrix, consumer, 15728880, true);
        }

        @Override public RenderPipeline comp_4055() { return pipeline; }

        @Override public class_11231 comp_4056() { return textureSetup; }

        @Override public class_8030 comp_4069() { return scissor; }

        @Override public class_8030 comp_4274() { return null; }
    }
}
