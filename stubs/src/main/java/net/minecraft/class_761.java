package net.minecraft;

import org.joml.Matrix4f;

/** Stand-in of the host (Minecraft's WorldRenderer, intermediary class_761): draws nothing, no game logic. */
public class class_761 {
    /** render (the stand-in takes only the arguments it has types for) */
    public void method_22710(class_9779 tickCounter, boolean renderBlockOutline, class_4184 camera,
                             Matrix4f positionMatrix, Matrix4f projectionMatrix) {
        if (standin.Hooks.head(this, "render", tickCounter, renderBlockOutline, camera, positionMatrix, projectionMatrix)) return;
        standin.Hooks.tail(this, "render", tickCounter, renderBlockOutline, camera, positionMatrix, projectionMatrix);
    }

    /** renderClouds */
    public void method_62204(class_9909 frameGraphBuilder, class_4063 mode, class_243 cameraPos, long time,
                             float tickProgress, int color, float cloudHeight) {
        Object[] args = {frameGraphBuilder, mode, cameraPos, time, tickProgress, color, cloudHeight};
        if (standin.Hooks.head(this, "renderClouds", args)) return;
        standin.Hooks.tail(this, "renderClouds", args);
    }

    /** reload: rebuild the chunk meshes */
    public void method_3292() {
        // Only logs; Minecraft rebuilds the chunk meshes here.
        standin.Record.log("render", "reload world renderer");
    }

    /** opens the gizmo collection scope for this frame */
    public class_12180.class_12181 method_75414() {
        return new class_12180.class_12181();
    }
}
