package calridor.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class Proc {
    public static final int DEFAULT_TIMEOUT_MINUTES = 4;
    private static final int MAX_OUTPUT = 64 * 1024;

    private Proc() {
    }

    public record Captured(boolean ok, String output) {
        public String trimmed() {
            return this.output == null ? "" : this.output.trim();
        }
    }

    public static String run(List<String> command) {
        return run(command, DEFAULT_TIMEOUT_MINUTES);
    }

    public static String run(List<String> command, int timeoutMinutes) {
        Captured captured = capture(command, timeoutMinutes, MAX_OUTPUT);
        if (captured.ok()) {
            return null;
        }

        String text = captured.trimmed().replaceAll("\\s+", " ");

        return text.isEmpty() ? complaint(command.get(0), captured.output()) : text;
    }

    public static Captured capture(List<String> command, int timeoutMinutes, int maxOutput) {
        String program = command.get(0);
        Process process;
        try {
            process = new ProcessBuilder(command).redirectErrorStream(true).start();
        } catch (IOException e) {
            return new Captured(false, "could not start " + program + ": " + e.getMessage());
        }

        StringBuilder output = new StringBuilder();
        InputStream stream = process.getInputStream();
        IOException[] failure = new IOException[1];
        Thread reader = new Thread(() -> {
            try (InputStream in = stream) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    if (output.length() < maxOutput) {
                        output.append(new String(buffer, 0, read, StandardCharsets.UTF_8));
                    }
                }
            } catch (IOException e) {
                failure[0] = e;
            }
        }, "calridor-proc-output");
        reader.setDaemon(true);
        reader.start();
        try {
            if (!process.waitFor(timeoutMinutes, TimeUnit.MINUTES)) {
                process.destroyForcibly();

                return new Captured(false, program + " timed out after " + timeoutMinutes + "m");
            }
            reader.join();
            if (failure[0] != null) {
                return new Captured(false, "could not read the output of " + program + ": " + failure[0].getMessage());
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            process.destroyForcibly();

            return new Captured(false, "the process was interrupted");
        }

        return new Captured(process.exitValue() == 0, output.toString());
    }

    public static String complaint(String program, String output) {
        String text = output == null ? "" : output.trim().replaceAll("\\s+", " ");

        return text.isEmpty() ? program + " failed" : text;
    }

    public static boolean canStart(String command) {
        Process process;
        try {
            process = new ProcessBuilder(command).redirectErrorStream(true).start();
        } catch (IOException e) {
            return false;
        }

        try {
            if (process.waitFor(10, TimeUnit.SECONDS)) {
                return true;
            }

            process.destroyForcibly();
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            process.destroyForcibly();

            return false;
        }
    }
}
