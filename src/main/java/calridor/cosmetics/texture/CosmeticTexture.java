/*
 * Wraps a decoded image as a cosmetic model texture, created through the fluent Builder, and keeps
 * a frame count and ticks per frame for animated textures. The constructor uploads the image right
 * away, then hands that same image to an optional load callback.
 */
package calridor.cosmetics.texture;

import java.util.function.Consumer;

import net.minecraft.class_1011;
import net.minecraft.class_1043;

/**
 * Texture wrapper used for cosmetic model textures. Carries a frame count
 * and ticks per frame for animated textures.
 */
public class CosmeticTexture extends class_1043 {

    private final int frames;
    private final int ticksPerFrame;
    private final Consumer<class_1011> onLoad;

    protected CosmeticTexture(Builder builder) {
        // The label supplier is evaluated lazily; with no label set it falls back to "cosmetic".
        super(() -> builder.debugLabel != null ? builder.debugLabel : "cosmetic",
              builder.image);
        this.frames = builder.frames;
        this.ticksPerFrame = builder.ticksPerFrame;
        this.onLoad = builder.onLoad;
        this.method_4524();
        // Runs only after the upload step above, and only when a callback was supplied.
        if (onLoad != null) onLoad.accept(builder.image);
    }

    public static Builder builder() {
        return new Builder();
    }

    public int getFrames() { return frames; }

    public int getTicksPerFrame() { return ticksPerFrame; }

    public static class Builder {
        private class_1011 image;
        /**
         * Fields never set keep Java defaults: zero frames and ticks per frame, and a null
         * callback and label.
         */
        private int frames;
        private int ticksPerFrame;
        private Consumer<class_1011> onLoad;
        private String debugLabel;

        public Builder image(class_1011 img) { this.image = img; return this; }

        public Builder frames(int frames, int ticksPerFrame) {
            this.frames = frames;
            this.ticksPerFrame = ticksPerFrame;
            return this;
        }

        public Builder onLoad(Consumer<class_1011> cb) { this.onLoad = cb; return this; }

        public Builder debugLabel(String label) { this.debugLabel = label; return this; }

        public CosmeticTexture build() {
            return new CosmeticTexture(this);
        }
    }
}
