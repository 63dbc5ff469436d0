package net.minecraft;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.GpuTextureView;

import org.joml.Matrix4f;

/** Stand-in of the host (Minecraft's text drawable, intermediary class_11767): a laid-out glyph or rectangle. */
public interface class_11767 {
    /** the texture view */
    GpuTextureView comp_4629();

    /** the pipeline */
    RenderPipeline method_73400();

    /** emits the vertices */
    void method_73403(Matrix4f matrix, class_4588 consumer, int light, boolean noDepth);

    /** a glyph */
    interface class_12238 extends class_11767 {}
}
