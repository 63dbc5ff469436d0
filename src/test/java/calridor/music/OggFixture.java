package calridor.music;

import java.io.IOException;
import java.io.InputStream;

/** The test Ogg: 2 s of a 440 Hz tone, mono, 22050 Hz, made with ffmpeg's libvorbis. */
final class OggFixture {
    private OggFixture() { }

    static byte[] tone() throws IOException {
        try (InputStream in = OggFixture.class.getResourceAsStream("/calridor/music/tone.ogg")) {
            return in.readAllBytes();
        }
    }
}
