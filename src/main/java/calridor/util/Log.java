package calridor.util;

import java.io.PrintStream;

/** Console logger; every message carries its own {@code [Tag]} prefix. Safe from any thread, never throws. */
public final class Log {
    private Log() {
    }

    public static void info(String msg) {
        print(System.out, msg, null);
    }

    public static void warn(String msg) {
        print(System.err, msg, null);
    }

    public static void warn(String msg, Throwable t) {
        print(System.err, msg, t);
    }

    private static synchronized void print(PrintStream out, String msg, Throwable t) {
        try {
            out.println(t == null ? msg : msg + ": " + t);
        } catch (Throwable ignored) {
        }
    }
}
