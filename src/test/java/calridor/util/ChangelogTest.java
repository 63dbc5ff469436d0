package calridor.util;

import static calridor.Clicks.pump;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import calridor.cloud.CloudManager;
import standin.Start;
import standin.cloud.CloudServer;

/** The changelog: fetched from the cloud at start, cached in the game folder. */
class ChangelogTest {
    @TempDir
    static Path dir;


    @Test
    void startFetchesTheReleaseHistoryAndCachesIt() throws Exception {
        Path releases = Files.createDirectories(dir.resolve("releases"));
        Files.writeString(releases.resolve("1.1.0.jar"), "old");
        Files.writeString(releases.resolve("1.1.0.md"), "- First release");
        Files.writeString(releases.resolve("1.0.0.jar"), "no notes"); // a release without notes is not listed
        Files.writeString(releases.resolve("1.2.0.jar"), "new");
        Files.writeString(releases.resolve("1.2.0.md"), "- Faster capes");
        CloudServer cloud = CloudServer.start(URI.create(CloudManager.ENDPOINT).getPort(), releases, releases);
        try {
            Start.boot(dir.resolve("game").toFile(), "Tester");
            ChangelogManager log = ChangelogManager.getInstance();
            pump("the changelog", () -> !log.entries().isEmpty() && !log.isLoading());
            assertEquals("1.2.0", log.entries().get(0).version());
            assertTrue(log.entries().get(0).blocks().stream().anyMatch(b -> b.text().contains("Faster capes")), log.entries().toString());
            assertEquals(java.util.List.of("1.2.0", "1.1.0"), log.entries().stream().map(ChangelogManager.Entry::version).toList());
            assertTrue(Files.readString(dir.resolve("game/calridor/changelog.json")).contains("Faster capes"));
        } finally {
            cloud.stop();
        }
    }
}
