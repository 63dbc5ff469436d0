package com.mojang.blaze3d.systems;

import java.util.EnumMap;
import java.util.Map;

import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;

/** Stand-in of the host (Mojang's blaze3d RenderSystem): no GPU device, only the sampler cache the mod asks for. */
public final class RenderSystem {
    private static final SamplerCache SAMPLER_CACHE = new SamplerCache();

    private RenderSystem() {}

    public static SamplerCache getSamplerCache() { return SAMPLER_CACHE; }

    /** Stand-in of the host's sampler cache (its type is never named by the mod): one sampler per filter. */
    public static final class SamplerCache {
        private final Map<FilterMode, GpuSampler> samplers = new EnumMap<>(FilterMode.class);

        /** the clamp-to-edge sampler with the given filter */
        public GpuSampler method_75294(FilterMode filter) {
            return samplers.computeIfAbsent(filter, GpuSampler::new);
        }
    }
}
