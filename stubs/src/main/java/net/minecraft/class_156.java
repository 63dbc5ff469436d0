/*
 * Always reports Linux, whatever machine runs it, where the game detects the running operating
 * system.
 */
package net.minecraft;

import java.net.URI;
import java.nio.file.Path;
import java.util.concurrent.Executor;
import java.util.concurrent.ForkJoinPool;

/** Stand-in of the host (Minecraft's Util, intermediary class_156): clocks, a worker executor, the OS "open" recorded. */
public final class class_156 {
    private class_156() {}

    /** getMeasuringTimeNano */
    public static long method_648() { return System.nanoTime(); }

    /** getMeasuringTimeMs */
    public static long method_658() { return System.nanoTime() / 1_000_000L; }

    /** getOperatingSystem */
    public static class_158 method_668() { return class_158.field_1133; }

    /** getDownloadWorkerExecutor */
    public static Executor method_55473() { return ForkJoinPool.commonPool(); }

    /** Util.OperatingSystem: opening a path or address is recorded, nothing is launched. */
    public enum class_158 {
        /** LINUX */ field_1133;

        /** open(Path) */
        public void method_60932(Path path) { standin.Record.log("open", String.valueOf(path)); }

        /** open(URI) */
        public void method_673(URI uri) { standin.Record.log("open", String.valueOf(uri)); }
    }
}
