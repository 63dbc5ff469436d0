package net.minecraft;

import java.util.List;

/** Stand-in of the host (Minecraft's VoxelShapes, intermediary class_259): the empty and the full-cube shape. */
public final class class_259 {
    private static final class_265 EMPTY = new class_265(List.of());
    private static final class_265 FULL = new class_265(List.of(new class_238(0, 0, 0, 1, 1, 1)));

    private class_259() {}

    /** empty */
    public static class_265 method_1073() { return EMPTY; }

    /** fullCube */
    public static class_265 method_1077() { return FULL; }
}
