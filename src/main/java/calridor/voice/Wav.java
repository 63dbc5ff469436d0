package calridor.voice;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * WAV encoding, and reading one back.
 *
 * <p>Writes PCM 16-bit mono at 48 kHz.
 */
public final class Wav {

    private Wav() {
    }

    /** Encode {@code pcm} as a complete 44-byte-header WAV. */
    public static byte[] bytes(short[] pcm) {
        int dataBytes = pcm.length * 2;
        ByteBuffer b = ByteBuffer.allocate(44 + dataBytes).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII));
        // The RIFF size is the file length minus 8: one second of audio is 96,000 data bytes,
        // giving 96,036.
        b.putInt(36 + dataBytes);
        b.put("WAVE".getBytes(StandardCharsets.US_ASCII));
        b.put("fmt ".getBytes(StandardCharsets.US_ASCII));
        b.putInt(16); // fmt chunk size
        b.putShort((short) 1); // PCM
        b.putShort((short) 1); // mono
        b.putInt(VoiceClipRecorder.SAMPLE_RATE);
        // 48,000 samples/s times 2 bytes per mono sample is 96,000 bytes/s.
        b.putInt(VoiceClipRecorder.SAMPLE_RATE * 2); // byte rate
        b.putShort((short) 2); // block align
        b.putShort((short) 16); // bits per sample
        b.put("data".getBytes(StandardCharsets.US_ASCII));
        b.putInt(dataBytes);
        for (short s : pcm) b.putShort(s);
        return b.array();
    }

    public static void write(Path file, short[] pcm) throws IOException {
        Files.write(file, bytes(pcm));
    }

    // -------------------------------------------------------------------------------------------
    // Reading
    // -------------------------------------------------------------------------------------------

    /** What {@link #read} recovered, or why it could not. */
    public record Decoded(short[] pcm, String problem) {
        public boolean ok() {
            return pcm != null;
        }
    }

    /** Read a WAV file from disk. */
    public static Decoded read(Path file) {
        try {
            return read(Files.readAllBytes(file));
        } catch (IOException e) {
            // I/O failure becomes a problem message rather than an exception.
            return new Decoded(null, "could not read " + file.getFileName());
        }
    }

    /**
     * Read a WAV back into mono PCM-16 at 48 kHz, walking the RIFF chunks rather than assuming the 44-byte
     * header, so a file carrying extra chunks parses correctly.
     */
    public static Decoded read(byte[] wav) {
        // 44 bytes is the smallest header this format can have.
        if (wav == null || wav.length < 44) return new Decoded(null, "that is not a WAV file");
        ByteBuffer b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        if (!"RIFF".equals(ascii(wav, 0)) || !"WAVE".equals(ascii(wav, 8))) {
            return new Decoded(null, "that is not a WAV file");
        }

        int channels = 0;
        int sampleRate = 0;
        int bitsPerSample = 0;
        int dataOffset = -1;
        int dataBytes = 0;

        int at = 12;
        while (at + 8 <= wav.length) {
            String id = ascii(wav, at);
            int size = b.getInt(at + 4);
            int body = at + 8;
            // A negative or overrunning size stops the walk. Any fmt or data chunk found before it
            // still counts, and a data chunk that overruns keeps the bytes actually present.
            if (size < 0 || body + size > wav.length) {
                if ("data".equals(id)) {
                    dataOffset = body;
                    dataBytes = wav.length - body;
                }
                break;
            }

            if ("fmt ".equals(id) && size >= 16) {
                // Masking reads the 16-bit fields as unsigned.
                channels = b.getShort(body + 2) & 0xFFFF;
                sampleRate = b.getInt(body + 4);
                bitsPerSample = b.getShort(body + 14) & 0xFFFF;
            } else if ("data".equals(id)) {
                dataOffset = body;
                dataBytes = size;
            }
            // chunks are word-aligned, so an odd-length chunk carries one pad byte
            at = body + size + (size & 1);
        }

        if (dataOffset < 0) return new Decoded(null, "the WAV has no data chunk");
        if (bitsPerSample != 16) {
            return new Decoded(null, "the WAV is " + bitsPerSample + "-bit; only 16-bit can be read");
        }
        if (channels != 1 && channels != 2) {
            return new Decoded(null, "the WAV has " + channels + " channels; only mono or stereo can be read");
        }
        if (sampleRate != VoiceClipRecorder.SAMPLE_RATE) {
            return new Decoded(null, "the WAV is " + sampleRate + " Hz; SVClip only reads "
                    + VoiceClipRecorder.SAMPLE_RATE + " Hz");
        }

        // A data chunk declaring more than the file holds is cut to the bytes actually present.
        int samples = Math.min(dataBytes, wav.length - dataOffset) / 2;
        // For stereo, 192,000 bytes give 96,000 samples and 48,000 output frames.
        short[] pcm = new short[samples / Math.max(1, channels)];
        for (int i = 0; i < pcm.length; i++) {
            // a stereo average keeps both sides rather than throwing one away
            pcm[i] = channels == 1
                    ? b.getShort(dataOffset + i * 2)
                    : (short) ((b.getShort(dataOffset + i * 4) + b.getShort(dataOffset + i * 4 + 2)) / 2);
        }
        // An empty problem string means success. ok() only checks pcm.
        return new Decoded(pcm, "");
    }

    private static String ascii(byte[] b, int at) {
        return new String(b, at, 4, StandardCharsets.US_ASCII);
    }
}
