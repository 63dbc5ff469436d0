package calridor.music;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Random;

import org.junit.jupiter.api.Test;

class OggIndexTest {

    @Test
    void readsIdentAndDurationFromLastGranule() throws Exception {
        OggIndex index = OggIndex.scan(OggFixture.tone());
        assertTrue(index.vorbis);
        assertEquals(22050, index.sampleRate);
        assertEquals(2000, index.durationMs, 30);
    }

    @Test
    void headIsEnoughForTheIdentPacket() throws Exception {
        OggIndex index = OggIndex.scan(Arrays.copyOf(OggFixture.tone(), 64));
        assertTrue(index.vorbis);
        assertEquals(22050, index.sampleRate);
    }

    @Test
    void anyBytesGiveAnAnswer() throws Exception {
        byte[] tone = OggFixture.tone();
        byte[] noVorbis = tone.clone();
        noVorbis[29] = 'x'; // "vorbis" -> "xorbis"
        byte[] random = new byte[4096];
        new Random(1).nextBytes(random);
        for (byte[] bytes : new byte[][] {null, {}, "OggS".getBytes(), random, noVorbis, "RIFF....WAVE".getBytes()}) {
            OggIndex index = OggIndex.scan(bytes);
            assertFalse(index.vorbis);
            assertEquals(0, index.sampleRate);
            assertTrue(index.durationMs <= 0);
        }
        for (int cut = 0; cut < tone.length; cut += 97) OggIndex.scan(Arrays.copyOf(tone, cut));
    }
}
