package com.mojang.blaze3d.textures;

/** Stand-in of the host (Mojang's blaze3d GpuSampler): holds its filter, no GPU behind it. */
public class GpuSampler {
    public final FilterMode filter;

    public GpuSampler(FilterMode filter) {
        this.filter = filter;
    }
}
