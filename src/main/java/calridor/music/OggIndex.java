package calridor.music;

import java.nio.charset.StandardCharsets;

/**
 * A structural probe of an Ogg/Vorbis file: Ogg page framing, the Vorbis ident packet on the
 * first page, and the duration from the last granule position of that stream. Any bytes give an
 * answer; nothing here throws.
 */
public final class OggIndex {

    /** True when the first page starts a stream whose first packet is a valid Vorbis ident header. */
    public boolean vorbis;
    /** From the ident packet; 0 when it was not parsed. */
    public int sampleRate;
    /** Last granule position / sample rate; -1 when unknown. */
    public long durationMs = -1;

    private OggIndex() { }

    public static OggIndex scan(byte[] b) {
        OggIndex out = new OggIndex();
        if (b == null) return out;
        try {
            out.read(b);
        } catch (RuntimeException e) {
            // A malformed tail leaves whatever was established before it.
        }
        return out;
    }

    private void read(byte[] b) {
        // The first page must sit at the very start, begin a stream and carry the ident packet.
        int body = pageBody(b, 0);
        if (body < 0 || (b[5] & 0x02) == 0) return;
        int segments = b[26] & 0xFF;
        int packet = 0;
        for (int i = 0; i < segments; i++) {
            int lace = b[27 + i] & 0xFF;
            packet += lace;
            if (lace < 255) break;
        }
        // Ident header: type 1, "vorbis", version 0, channels, rate, ..., framing bit; 30 bytes.
        if (packet < 30 || body + 30 > b.length || b[body] != 1
                || !"vorbis".equals(new String(b, body + 1, 6, StandardCharsets.ISO_8859_1))
                || le32(b, body + 7) != 0 || (b[body + 11] & 0xFF) == 0 || (b[body + 29] & 0x01) == 0) return;
        long rate = le32(b, body + 12) & 0xFFFFFFFFL;
        if (rate <= 0 || rate > Integer.MAX_VALUE) return;
        this.vorbis = true;
        this.sampleRate = (int) rate;

        int serial = le32(b, 14);
        long granule = -1;
        int pos = 0;
        while (pos < b.length) {
            int start = pageBody(b, pos);
            if (start < 0) {
                // Lost framing: resynchronise on the next capture pattern.
                pos = find(b, pos + 1);
                if (pos < 0) break;
                continue;
            }
            int end = start;
            for (int i = 0; i < (b[pos + 26] & 0xFF); i++) end += b[pos + 27 + i] & 0xFF;
            if (end > b.length) break; // a truncated last page does not count
            long g = le64(b, pos + 6);
            // -1 marks a page on which no packet ends.
            if (le32(b, pos + 14) == serial && g > 0) granule = g;
            pos = end;
        }
        if (granule > 0) this.durationMs = granule * 1000 / rate;
    }

    /** Offset of the page's body, or -1 when no valid page header starts at {@code pos}. */
    private static int pageBody(byte[] b, int pos) {
        if (pos < 0 || pos + 27 > b.length) return -1;
        if (b[pos] != 'O' || b[pos + 1] != 'g' || b[pos + 2] != 'g' || b[pos + 3] != 'S' || b[pos + 4] != 0) return -1;
        int body = pos + 27 + (b[pos + 26] & 0xFF);
        return body > b.length ? -1 : body;
    }

    private static int find(byte[] b, int from) {
        for (int i = Math.max(0, from); i + 4 <= b.length; i++) {
            if (b[i] == 'O' && b[i + 1] == 'g' && b[i + 2] == 'g' && b[i + 3] == 'S') return i;
        }
        return -1;
    }

    private static int le32(byte[] b, int p) {
        return (b[p] & 0xFF) | (b[p + 1] & 0xFF) << 8 | (b[p + 2] & 0xFF) << 16 | (b[p + 3] & 0xFF) << 24;
    }

    private static long le64(byte[] b, int p) {
        return (le32(b, p) & 0xFFFFFFFFL) | (long) le32(b, p + 4) << 32;
    }
}
