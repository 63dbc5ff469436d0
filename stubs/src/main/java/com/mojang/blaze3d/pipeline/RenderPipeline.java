package com.mojang.blaze3d.pipeline;

/** Stand-in of the host (Mojang's blaze3d RenderPipeline): only its location, nothing is compiled. */
public class RenderPipeline {
    private final String location;

    public RenderPipeline(String location) {
        this.location = location;
    }

    @Override
    public String toString() { return location; }
}
