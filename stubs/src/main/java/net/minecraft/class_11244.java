package net.minecraft;

import com.mojang.blaze3d.pipeline.RenderPipeline;

/** Stand-in of the host (Minecraft's simple GUI element render state, intermediary class_11244). */
public interface class_11244 {
    /** the pipeline */
    RenderPipeline comp_4055();

    /** the texture setup */
    class_11231 comp_4056();

    /** the scissor area, or null */
    class_8030 comp_4069();

    /** the screen bounds, or null */
    class_8030 comp_4274();

    /** emits the element's vertices */
    void method_70917(class_4588 consumer);
}
