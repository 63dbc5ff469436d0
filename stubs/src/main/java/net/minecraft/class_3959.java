package net.minecraft;

/** Stand-in of the host (Minecraft's RaycastContext, intermediary class_3959): data holder of a block ray. */
public class class_3959 {
    private final class_243 start, end;
    private final class_3960 shapeType;
    public final class_242 fluidHandling;
    public final class_1297 entity;

    public class_3959(class_243 start, class_243 end, class_3960 shapeType, class_242 fluidHandling, class_1297 entity) {
        this.start = start;
        this.end = end;
        this.shapeType = shapeType;
        this.fluidHandling = fluidHandling;
        this.entity = entity;
    }

    /** getEnd */
    public class_243 method_17747() { return end; }

    /** getStart */
    public class_243 method_17750() { return start; }

    /** getBlockShape: the stand-in's collider and outline shapes are the same */
    public class_265 method_17748(class_2680 state, class_1922 world, class_2338 pos) {
        // The shape type is ignored, so both kinds give one shape, while the game picks the
        // collision or outline shape by it.
        return state.method_26220(world, pos);
    }

    /** RaycastContext.ShapeType */
    public enum class_3960 {
        field_17558, // COLLIDER
        field_17559  // OUTLINE
    }

    /** RaycastContext.FluidHandling */
    public enum class_242 {
        field_1348, // NONE
        field_1345; // SOURCE_ONLY

        /** Whether a ray with this handling stops at the fluid. */
        boolean handled(class_3610 fluid) {
            return this == field_1345 && !fluid.method_15769() && fluid.method_15771();
        }
    }
}
