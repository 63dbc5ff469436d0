package net.minecraft;

/** Stand-in of the host (Minecraft's Profiler, intermediary class_3695): measures nothing. */
public interface class_3695 {
    /** push */
    default void method_15396(String location) {
    }

    /** pop */
    default void method_15407() {
    }
}
