package com.mojang.blaze3d.textures;

/** Stand-in of the host (Mojang's blaze3d GpuTextureView): no GPU behind it. */
public abstract class GpuTextureView {
}
