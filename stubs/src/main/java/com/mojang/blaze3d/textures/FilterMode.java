package com.mojang.blaze3d.textures;

/** Stand-in of the host (Mojang's blaze3d FilterMode). */
public enum FilterMode {
    NEAREST,
    LINEAR
}
