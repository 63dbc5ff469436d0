package calridor.music;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class MusicTrackTest {

    private static MusicTrack vanilla(long ms) {
        return new MusicTrack("music/game/calm1", MusicTrack.Kind.VANILLA, "Calm1", "Overworld", "music/game/calm1", 1f, ms);
    }

    @Test
    void lengthIsMinutesAndSeconds() {
        assertFalse(vanilla(-1).knownLength());
        assertEquals("--:--", vanilla(-1).length());
        assertTrue(vanilla(125_400).knownLength());
        assertEquals("2:05", vanilla(125_400).length());
        assertEquals("0:59", vanilla(59_999).length());
        assertEquals(125_400, vanilla(-1).withDuration(125_400).durationMs());
    }

    @Test
    void playbackPathSplitsBackAtTheLastSlash() {
        String path = vanilla(-1).playbackPath(83_000);
        assertEquals("music/game/calm1/83000", path);
        // As MusicLibrary.openSeeked reads it, also in the sound loader's "sounds/<path>.ogg" form.
        for (String seen : new String[] {path, "sounds/" + path + ".ogg"}) {
            String p = seen.startsWith("sounds/") ? seen.substring(7) : seen;
            if (p.endsWith(".ogg")) p = p.substring(0, p.length() - 4);
            int slash = p.lastIndexOf('/');
            assertEquals("music/game/calm1", p.substring(0, slash));
            assertEquals(83_000, Long.parseLong(p.substring(slash + 1)));
        }
    }
}
