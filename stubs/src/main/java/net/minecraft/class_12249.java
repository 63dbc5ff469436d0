package net.minecraft;

/** Stand-in of the host (Minecraft's RenderLayers, intermediary class_12249): makes data-holder layers. */
public final class class_12249 {
    private class_12249() {}

    /** the entity layer for a texture */
    public static class_1921 method_75978(class_2960 texture) {
        return new class_1921("entity", texture);
    }
}
