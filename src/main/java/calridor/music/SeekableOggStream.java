package calridor.music;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import javax.sound.sampled.AudioFormat;

import net.minecraft.class_4234;

import org.lwjgl.stb.STBVorbis;
import org.lwjgl.stb.STBVorbisInfo;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/**
 * The game's streaming audio for one track, decoding Vorbis with stb_vorbis from a start offset
 * on. Yields 16-bit little-endian PCM; an empty buffer means the end.
 */
public final class SeekableOggStream implements class_4234 {

    private final ByteBuffer data; // stb_vorbis reads from it for the decoder's whole life
    private final long handle;
    private final int channels;
    private final AudioFormat format;
    private boolean ended, closed;

    private SeekableOggStream(ByteBuffer data, long handle, int channels, int sampleRate) {
        this.data = data;
        this.handle = handle;
        this.channels = channels;
        this.format = new AudioFormat(sampleRate, 16, channels, true, false);
    }

    /** Opens {@code ogg} positioned at {@code offsetMs}; an offset past the end yields no PCM. */
    public static class_4234 open(byte[] ogg, long offsetMs) throws IOException {
        ByteBuffer data = MemoryUtil.memAlloc(ogg.length);
        data.put(ogg).flip();
        long handle;
        int channels, rate;
        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer error = stack.mallocInt(1);
            handle = STBVorbis.stb_vorbis_open_memory(data, error, null);
            if (handle == MemoryUtil.NULL) {
                MemoryUtil.memFree(data);
                throw new IOException("not a Vorbis stream (stb_vorbis error " + error.get(0) + ")");
            }
            STBVorbisInfo info = STBVorbisInfo.malloc(stack);
            STBVorbis.stb_vorbis_get_info(handle, info);
            channels = info.channels();
            rate = info.sample_rate();
        }
        SeekableOggStream stream = new SeekableOggStream(data, handle, channels, rate);
        long sample = Math.max(0L, offsetMs) * rate / 1000;
        if (sample > 0) {
            int total = STBVorbis.stb_vorbis_stream_length_in_samples(handle);
            // Past the end there is nothing left to play; a failed seek is treated the same way.
            if (sample >= total || !STBVorbis.stb_vorbis_seek(handle, (int) sample)) stream.ended = true;
        }
        return stream;
    }

    @Override
    public AudioFormat method_19719() { return this.format; }

    /** Up to {@code size} bytes of PCM, whole frames only, in a direct buffer. */
    @Override
    public synchronized ByteBuffer method_19720(int size) throws IOException {
        int frames = Math.max(1, size / (2 * this.channels));
        ByteBuffer out = ByteBuffer.allocateDirect(frames * 2 * this.channels).order(ByteOrder.LITTLE_ENDIAN);
        if (this.ended) return out.limit(0);
        ShortBuffer pcm = out.asShortBuffer();
        while (pcm.hasRemaining()) {
            int got = STBVorbis.stb_vorbis_get_samples_short_interleaved(this.handle, this.channels, pcm);
            if (got <= 0) {
                this.ended = true;
                break;
            }
            pcm.position(pcm.position() + got * this.channels);
        }
        return out.limit(pcm.position() * 2);
    }

    @Override
    public synchronized void close() {
        if (this.closed) return;
        this.closed = this.ended = true;
        STBVorbis.stb_vorbis_close(this.handle);
        MemoryUtil.memFree(this.data);
    }
}
