package net.minecraft;

/** Stand-in of the host (Minecraft's PlayerInput, intermediary class_10185): forward, backward, left, right, jump, sneak, sprint. */
public record class_10185(boolean comp_3159, boolean comp_3160, boolean comp_3161, boolean comp_3162,
                          boolean comp_3163, boolean comp_3164, boolean comp_3165) {
}
