package calridor.music;

import static calridor.Clicks.pump;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.class_11909;
import net.minecraft.class_2960;
import net.minecraft.class_4234;
import net.minecraft.class_4237;

import calridor.CalridorClient;
import calridor.Clicks;
import calridor.cloud.CloudFixture.Peer;
import calridor.cloud.CloudManager;
import calridor.module.Module;
import calridor.module.client.ServerBridge;
import calridor.ui.clickgui.MusicScreen;
import standin.Record;
import standin.Start;
import standin.cloud.CloudServer;

/** Music jobs, jams with a relay peer and a jam listener's fetch through the mod's own path. */
class MusicTest {
    @TempDir
    static Path dir;
    static CloudServer cloud;
    static Module music;

    @BeforeAll
    static void boot() throws Exception {
        cloud = CloudServer.start(URI.create(CloudManager.ENDPOINT).getPort(), dir, dir);
        Path folder = Files.createDirectories(dir.resolve("game/calridor/music"));
        Files.write(folder.resolve("tone.ogg"), OggFixture.tone());
        Start.boot(dir.resolve("game").toFile(), "Tester");
        music = CalridorClient.getInstance().getModuleManager().getModule("Music");
        music.setEnabled(true);
        music.getSetting("openmusic").value = 77; // M
        pump("the relay", ServerBridge::isConnected);
    }

    @AfterAll
    static void stop() {
        cloud.stop();
    }


    static MusicTrack track(String title) {
        return MusicLibrary.get().tracks().stream().filter(t -> t.title().equals(title)).findFirst().orElse(null);
    }

    @Test
    void menuKeyOpensTheLibraryAndPlaySeekNextMoveThePlayer() throws Exception {
        Start.client.method_1507(null);
        Start.key(77);
        MusicScreen screen = assertInstanceOf(MusicScreen.class, Start.client.field_1755);
        pump("the scan", () -> track("Tone") != null && !MusicLibrary.get().scanning());
        MusicTrack tone = track("Tone");
        assertEquals(MusicTrack.Kind.IMPORTED, tone.kind());
        assertEquals(2000, tone.durationMs(), 50);
        assertEquals("0:02", tone.length());

        MusicPlayer player = MusicPlayer.get();
        Start.tick(1);
        Clicks.click(screen, t -> t.equals("Open Imported"), 0);
        Start.tick(1);
        long before = player.transport();
        Clicks.click(screen, t -> t.startsWith("Tone  -  click to play"), 0);
        assertEquals(tone.key(), player.current().key());
        assertTrue(player.isPlaying() && player.transport() > before);
        assertTrue(Record.of("sound").getLast().startsWith("calridor_music:" + tone.key() + "/0 "), Record.of("sound").getLast());

        Start.tick(1);
        double[] at = Clicks.click(screen, t -> t.endsWith("drag to seek"), 0);
        screen.method_25403(new class_11909(at[0] + 258, at[1], 0), 258, 0); // half of the 516 px bar
        assertEquals(1000, player.positionMs(), 100);
        String played = Record.of("sound").getLast();
        assertTrue(played.startsWith("calridor_music:" + tone.key() + "/"), played);
        assertEquals(1000, Long.parseLong(played.substring(played.indexOf('/') + 1, played.indexOf(' '))), 50);

        // the sound loader opens the stream the player asked for, from its offset
        String path = played.substring("calridor_music:".length(), played.indexOf(' '));
        try (class_4234 stream = new class_4237().method_19744(class_2960.method_60655("calridor_music", "sounds/" + path + ".ogg"), false).get()) {
            int bytes = 0;
            for (ByteBuffer b; (b = stream.method_19720(4096)).hasRemaining(); ) bytes += b.remaining();
            assertEquals(22050 * 2, bytes, 2 * 600); // the second half of 2 s, mono 16-bit at 22050 Hz
        }

        Start.tick(1);
        Clicks.click(screen, t -> t.startsWith("Tone  -  click to play"), 1); // right click queues
        assertEquals(1, player.queue().size());
        long seeked = player.transport();
        Start.tick(1);
        Clicks.click(screen, "Next"::equals, 0);
        assertTrue(player.queue().isEmpty() && player.transport() > seeked);
        assertTrue(player.positionMs() < 500 && Record.of("sound").getLast().contains("/0 "));
        player.stop();
        Start.client.method_1507(null);
    }

    @Test
    void jamCommandInvitesThePeerWhoThenJoins() throws Exception {
        Peer alex = Peer.online("Alex");
        Start.chat(".music jam Alex");
        MusicJam jam = MusicJam.get();
        assertTrue(jam.hosting());
        JsonObject invite = alex.next("music");
        assertEquals("invite", invite.get("e").getAsString());
        assertEquals("Tester", invite.get("from").getAsString());
        assertEquals(jam.jamId(), invite.get("jam").getAsString());
        alex.send("{\"type\":\"music\",\"e\":\"invite-ok\",\"jam\":\"" + jam.jamId() + "\",\"to\":\"Tester\",\"ok\":true}");
        pump("Alex in the jam", () -> jam.members().contains("Alex"));
        jam.leave();
        alex.close();
    }

    @Test
    void peersInviteIsAcceptedByCommandAndDisablingMusicLeaves() throws Exception {
        Peer alex = Peer.online("Alex");
        alex.send("{\"type\":\"music\",\"e\":\"invite\",\"jam\":\"alexjam\",\"to\":\"Tester\"}");
        pump("the invite", () -> Record.of("chat").stream().anyMatch(l -> l.contains("Alex invited you to a jam. \u00a78(.music jam accept / decline)")));
        Start.chat(".music jam accept");
        JsonObject join = alex.next("music");
        assertEquals("join", join.get("e").getAsString());
        assertEquals("Tester", join.get("from").getAsString());
        assertEquals("Alex", MusicJam.get().hostName());
        music.setEnabled(false);
        JsonObject left = alex.next("music");
        assertEquals("leave", left.get("e").getAsString());
        assertEquals("alexjam", left.get("jam").getAsString());
        assertFalse(MusicJam.get().active());
        music.setEnabled(true);
        alex.close();
    }

    @Test
    void aFileDroppedOnTheMusicScreenIsImported() throws Exception {
        Start.client.method_1507(null);
        Start.key(77);
        Path song = Files.write(dir.resolve("dropped.ogg"), OggFixture.tone());
        Start.drop(song);
        pump("the import", () -> Record.of("chat").stream().anyMatch(l -> l.contains("Imported dropped.ogg")));
        assertTrue(Files.isRegularFile(MusicLibrary.get().dir().resolve("dropped.ogg")));
    }

    @Test
    void wavImportThroughFfmpegIsSharedToAListenerThatLacksIt() throws Exception {
        assertNotNull(calridor.util.Ffmpeg.find(), "ffmpeg is needed for this test");
        Path wav = dir.resolve("beep.wav");
        byte[] pcm = new byte[2 * 44100];
        for (int i = 0; i < pcm.length / 2; i++) {
            short s = (short) (8000 * Math.sin(2 * Math.PI * 660 * i / 44100.0));
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        AudioFormat format = new AudioFormat(44100, 16, 1, true, false);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), format, pcm.length / 2), AudioFileFormat.Type.WAVE, wav.toFile());

        AtomicReference<Importer.Result> result = new AtomicReference<>();
        Importer.get().submit(wav, result::set);
        pump("the import", () -> result.get() != null);
        assertEquals(Importer.Status.IMPORTED, result.get().status(), result.get().detail());
        pump("the rescan", () -> track("Beep") != null);
        MusicTrack beep = track("Beep");
        assertEquals(1000, beep.durationMs(), 50);

        // the host shares it; a listener without the file fetches it by its hash
        AtomicReference<String> uploaded = new AtomicReference<>();
        MusicShare.get().upload(beep, p -> uploaded.set(p == null ? "ok" : p));
        pump("the upload", () -> uploaded.get() != null);
        assertEquals("ok", uploaded.get());
        Files.delete(result.get().file());
        MusicLibrary.get().reloadBlocking();
        assertNull(MusicLibrary.get().byKey(beep.key()));

        AtomicReference<MusicTrack> fetched = new AtomicReference<>();
        MusicShare.get().fetch(beep.key(), "Shared beep", fetched::set);
        pump("the fetch", () -> fetched.get() != null);
        assertEquals(beep.key(), fetched.get().key());
        assertTrue(Files.isRegularFile(MusicLibrary.get().dir().resolve(fetched.get().file())));
        assertEquals(List.of(beep.key()), MusicLibrary.get().tracks().stream()
                .filter(t -> t.title().equals("Shared Beep")).map(MusicTrack::key).toList());
    }
}
