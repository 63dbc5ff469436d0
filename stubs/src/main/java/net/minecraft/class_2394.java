package net.minecraft;

/** Stand-in of the host (Minecraft's ParticleEffect, intermediary class_2394): a particle the world can add. */
public interface class_2394 {
}
