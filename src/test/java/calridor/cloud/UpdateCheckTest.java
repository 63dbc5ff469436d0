package calridor.cloud;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import calridor.util.UpdateManager;
import standin.cloud.CloudServer;

class UpdateCheckTest {

    @Test
    void newerActiveReleaseIsDetected(@TempDir Path releases) throws Exception {
        Files.writeString(releases.resolve("0.9.0.jar"), "old");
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
}
