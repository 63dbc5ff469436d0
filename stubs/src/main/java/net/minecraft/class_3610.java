package net.minecraft;

/** Stand-in of the host (Minecraft's FluidState, intermediary class_3610): the fluid in a block, if any. */
public class class_3610 {
    public static final class_3610 EMPTY = new class_3610(null, false);
    public final class_3611 fluid;
    public final boolean still;

    public class_3610(class_3611 fluid, boolean still) {
        this.fluid = fluid;
        this.still = still;
    }

    /** isEmpty */
    public boolean method_15769() { return fluid == null; }

    /** isStill: a source block */
    public boolean method_15771() { return still; }

    @Override
    public String toString() { return fluid == null ? "empty" : fluid + (still ? "" : "(flowing)"); }
}
