/*
 * Boots the game client once into a temporary directory as player Tester, enables the SVClip
 * module and binds its two keys. The tests then speak through Start.voice, press keys with
 * Start.key, click ClipScreen through Clicks, and use pump to wait until ClipLibrary shows the
 * result. The game, the module and the library are never reset between tests, so each test speaks
 * as its own player and finds its clip by that player's uuid.
 */
package calridor.voice;

import static calridor.Clicks.pump;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.class_742;

import calridor.CalridorClient;
import calridor.Clicks;
import calridor.module.client.SVClip;
import calridor.ui.clickgui.ClipScreen;
import standin.Record;
import standin.Start;

/** SVClip through the running game: voice frames from the bridge, its keys and ClipScreen. */
class ClipKeysTest {
    @TempDir
    static Path dir;
    static SVClip svclip;

    @BeforeAll
    static void boot() throws Exception {
        Start.boot(dir.toFile(), "Tester");
        svclip = (SVClip) CalridorClient.getInstance().getModuleManager().getModule("SVClip");
        svclip.setEnabled(true);
        // These codes must match what the tests press: Start.key(67) saves a clip and
        // Start.key(79) opens ClipScreen.
        svclip.getSetting("clipnow").value = 67;   // C
        svclip.getSetting("openclips").value = 79; // O
    }


    /**
     * Gives the method_5667 string of the first class_742 in the client world whose method_5477
     * text equals name; fail throws when none matches, so its return value only satisfies the
     * type.
     */
    static String uuid(String name) {
        for (var e : Start.client.field_1687.entities)
            if (e instanceof class_742 p && p.method_5477().getString().equals(name)) return p.method_5667().toString();
        return fail(name);
    }

    /**
     * Returns the first saved clip whose speakers include that player's uuid, or null; uuid is
     * looked up again for every speaker checked.
     */
    static ClipLibrary.SavedClip clipOf(String name) {
        return ClipLibrary.get().clips().stream()
                .filter(c -> c.meta().speakers().stream().anyMatch(s -> s.uuid().equals(uuid(name)))).findFirst().orElse(null);
    }

    @Test
    void clipNowKeySavesWhatWasSaidAndTheStatusLineReadsTheRecorder() {
        Start.voice("Alex");
        assertTrue(svclip.statusLine().startsWith("buffering 30s \u00b7 1 speaking \u00b7 0 clips"), svclip.statusLine());
        Start.key(67);
        pump("the clip", () -> clipOf("Alex") != null);
        // The save is confirmed by a line recorded under chat, which is printed in full if the
        // check fails.
        assertTrue(Record.of("chat").stream().anyMatch(l -> l.contains("SVClip: saved")), Record.of("chat").toString());
        assertTrue(svclip.statusLine().contains("1 clips"), svclip.statusLine());
        // When disabled the status is exactly off; the module is enabled again because the other
        // test shares it.
        svclip.setEnabled(false);
        assertTrue(svclip.statusLine().equals("off"));
        svclip.setEnabled(true);
    }

    @Test
    void clipScreenClipsAndDeletes() {
        Start.voice("Sam");
        Start.key(79);
        ClipScreen screen = assertInstanceOf(ClipScreen.class, Start.client.field_1755);
        Start.tick(1);
        Clicks.click(screen, t -> t.startsWith("Save the last 30s"), 0);
        pump("the clip", () -> clipOf("Sam") != null);
        // The path is taken now, because after the delete clipOf gives null.
        Path file = clipOf("Sam").file();
        Start.tick(1);
        Clicks.click(screen, t -> t.startsWith(file.toString()), 1);   // right click arms delete
        Start.tick(1);
        Clicks.click(screen, "Click again to delete this clip"::equals, 0);
        // The file goes first and the library drops the clip only after its rescan, so the test
        // waits for each in turn.
        pump("the delete", () -> !Files.exists(file));
        pump("the rescan", () -> clipOf("Sam") == null);
        assertFalse(Files.exists(file));
        screen.method_25419();
    }
}
