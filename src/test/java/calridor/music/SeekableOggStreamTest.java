package calridor.music;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.minecraft.class_4234;

import org.junit.jupiter.api.Test;

class SeekableOggStreamTest {

    /** All PCM bytes left in the stream, checking that some sample is loud. */
    private static int drain(class_4234 stream) throws Exception {
        int total = 0, peak = 0;
        for (ByteBuffer b; (b = stream.method_19720(4096)).hasRemaining(); total += b.remaining()) {
            b.order(ByteOrder.LITTLE_ENDIAN);
            for (int i = b.position(); i + 1 < b.limit(); i += 2) peak = Math.max(peak, Math.abs(b.getShort(i)));
        }
        assertTrue(total == 0 || peak > 1000, "silent PCM");
        return total;
    }

    @Test
    void yieldsPcmFromTheStartAndFromAnOffset() throws Exception {
        byte[] ogg = OggFixture.tone();
        try (class_4234 whole = SeekableOggStream.open(ogg, 0)) {
            assertEquals(22050f, whole.method_19719().getSampleRate());
            assertEquals(1, whole.method_19719().getChannels());
            assertEquals(16, whole.method_19719().getSampleSizeInBits());
            assertEquals(2 * 22050 * 2, drain(whole), 2 * 600);
        }
        try (class_4234 half = SeekableOggStream.open(ogg, 1500)) {
            assertEquals(2 * 22050 / 2, drain(half), 2 * 600);
        }
        try (class_4234 past = SeekableOggStream.open(ogg, 60_000)) {
            assertEquals(0, drain(past));
        }
    }

    @Test
    void garbageIsRefused() {
        assertThrows(Exception.class, () -> SeekableOggStream.open(new byte[100], 0));
    }
}
