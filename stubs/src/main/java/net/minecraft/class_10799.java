package net.minecraft;

import com.mojang.blaze3d.pipeline.RenderPipeline;

/** Stand-in of the host (Minecraft's RenderPipelines, intermediary class_10799): named pipelines, nothing compiled. */
public final class class_10799 {
    private class_10799() {}

    /** GUI */
    public static final RenderPipeline field_56879 = new RenderPipeline("minecraft:pipeline/gui");
    /** GUI_TEXTURED */
    public static final RenderPipeline field_56883 = new RenderPipeline("minecraft:pipeline/gui_textured");
}
