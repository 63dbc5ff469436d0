package net.minecraft;

/** Stand-in of the host (Minecraft's attack range component, intermediary class_12392): data holder. */
public record class_12392(float comp_5260, float comp_5261, float comp_5262, float comp_5263, float comp_5265, float comp_5266) {
}
