package net.minecraft;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import javax.sound.sampled.AudioFormat;

/** Stand-in of the host (Minecraft's AudioStream, intermediary class_4234): a PCM stream the sound engine reads. */
public interface class_4234 extends Closeable {
    /** AudioStream.getFormat. */
    AudioFormat method_19719();

    /** AudioStream.read: up to {@code size} bytes of PCM. */
    ByteBuffer method_19720(int size) throws IOException;
}
