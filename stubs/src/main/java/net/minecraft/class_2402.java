package net.minecraft;

/** Stand-in of the host (Minecraft's FluidFillable, intermediary class_2402): a block that can take a fluid. */
public interface class_2402 {
    /** canFillWithFluid */
    boolean method_10310(class_1657 player, class_1922 world, class_2338 pos, class_2680 state, class_3611 fluid);
}
