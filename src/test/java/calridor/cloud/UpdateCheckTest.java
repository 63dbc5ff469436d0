/*
 * Exercises UpdateManager against a CloudServer that CloudFixture starts over a temporary release
 * folder. The first test seeds two jars and a note, starts the check with init, polls isAvailable
 * and only then reads latestVersion, so init must come before the wait. The second packs the
 * client's classes into mods/calridor.jar and launches a separate JVM with that jar in place of
 * the classes directory. It drives that JVM through its standard input and, once it quits, checks
 * that the jar file holds the release's bytes.
 */
package calridor.cloud;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import calridor.util.UpdateManager;
import standin.cloud.CloudServer;

class UpdateCheckTest {

    @Test
    void newerActiveReleaseIsDetected(@TempDir Path releases) throws Exception {
        Files.writeString(releases.resolve("0.9.0.jar"), "old");
        // latestVersion must report 99.1.0 rather than 0.9.0, so of the two jars the higher
        // version has to win; the .md file beside it carries that release's note.
        Files.writeString(releases.resolve("99.1.0.jar"), "new");
        Files.writeString(releases.resolve("99.1.0.md"), "- newer release");
        CloudServer server = CloudFixture.start(releases, releases);
        try {
            UpdateManager.init();
            CloudFixture.await("the update check", UpdateManager::isAvailable);
            assertEquals("99.1.0", UpdateManager.latestVersion());
        } finally {
            server.stop();
        }
    }

    @Test
    void updateCommandPutsTheReleaseInPlaceOfTheJarWhenTheGameCloses(@TempDir Path tmp) throws Exception {
        Files.writeString(tmp.resolve("99.1.0.jar"), "new");
        // Finds where UpdateManager was loaded from; the walk below treats that location as a
        // directory of class files.
        Path classes = Path.of(UpdateManager.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Path jar = tmp.resolve("mods/calridor.jar");
        Files.createDirectories(jar.getParent());
        try (var out = new JarOutputStream(Files.newOutputStream(jar)); var files = Files.walk(classes)) {
            for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                // Entry names are made relative to the classes root and use forward slashes,
                // because jar entry paths need them even when the file system separator is a
                // backslash.
                out.putNextEntry(new JarEntry(classes.relativize(f).toString().replace('\\', '/')));
                Files.copy(f, out);
            }
        }
        // Surefire can hand the real test classpath in surefire.test.class.path, so that property
        // is read first, with java.class.path as the fallback.
        String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        Path log = tmp.resolve("game.log");
        CloudServer server = CloudFixture.start(tmp, tmp);
        // The child's classpath swaps the classes directory for the packed jar, so the update has
        // a real jar file to replace, and calridor.cloud points the child at this test's server.
        Process game = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", cp.replace(classes.toString(), jar.toString()), "-Dcalridor.cloud=" + CloudManager.ENDPOINT,
                "-Dorg.lwjgl.util.NoChecks=true", "standin.Start", tmp.resolve("game").toString(), "Walker")
                .redirectErrorStream(true).redirectOutput(log.toFile()).start();
        try (var in = new java.io.PrintWriter(game.getOutputStream(), true)) {
            // Each poll sends the update command and five ticks again, waits 200 ms and rereads
            // the child's combined output; the wait ends once the download line shows up.
            CloudFixture.await("the download", () -> {
                in.println(".update");
                in.println("tick 5");
                try { Thread.sleep(200); return Files.readString(log).contains("Downloaded 99.1.0"); }
                catch (Exception e) { throw new AssertionError(e); }
            });
            in.println("quit");
        } finally {
            // The child must have exited before the jar is read, because the test expects the swap
            // to happen only when the game closes.
            game.waitFor();
            server.stop();
        }
        // The release jar was written as the text new, so the whole jar equal to that proves it
        // was replaced.
        assertEquals("new", Files.readString(jar));
    }
}
