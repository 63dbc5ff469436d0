package net.minecraft;

/** Stand-in of the host (Minecraft's Profilers, intermediary class_10209): one profiler that measures nothing. */
public final class class_10209 {
    private static final class_3695 PROFILER = new class_3695() {};

    private class_10209() {}

    /** get */
    public static class_3695 method_64146() {
        return PROFILER;
    }
}
