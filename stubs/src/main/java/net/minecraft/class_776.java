package net.minecraft;

import java.util.List;

/** Stand-in of the host (Minecraft's BlockRenderManager, intermediary class_776): draws nothing, records the blocks it is asked to render. */
public class class_776 {
    /** renderBlock(state, pos, world, matrices, vertexConsumer, cull, parts) */
    public void method_3355(class_2680 state, class_2338 pos, class_1920 world, class_4587 matrices,
                            class_4588 vertexConsumer, boolean cull, List<class_10889> parts) {
        if (standin.Hooks.head(this, "renderBlock", state, pos, world, matrices, vertexConsumer, cull, parts)) return;
        // Logs the block instead of drawing it, and no TAIL handler ever runs here.
        standin.Record.log("block", state + " at " + pos);
    }
}
