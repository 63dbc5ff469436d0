package net.minecraft;

import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;

/** Stand-in of the host (Minecraft's TextureSetup, intermediary class_11231): data holder. */
public final class class_11231 {
    private static final class_11231 EMPTY = new class_11231(null, null);
    private final GpuTextureView texture;
    private final GpuSampler sampler;

    private class_11231(GpuTextureView texture, GpuSampler sampler) {
        this.texture = texture;
        this.sampler = sampler;
    }

    /** empty */
    public static class_11231 method_70899() {
        return EMPTY;
    }

    /** one texture with its sampler */
    public static class_11231 method_70902(GpuTextureView texture, GpuSampler sampler) {
        return new class_11231(texture, sampler);
    }
}
