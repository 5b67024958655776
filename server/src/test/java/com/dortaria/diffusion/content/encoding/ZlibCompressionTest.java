/*
 * Checks zlib round trips and refusals. Bulk and single-byte writes to a per-thread compressing
 * stream decompress back to the input, and the stream refuses writes once its bytes are taken.
 * Decompression rejects both truncated input and input that was never compressed.
 */
package com.dortaria.diffusion.content.encoding;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dortaria.diffusion.io.bytes.IBytesOutputStream;

import java.util.zip.DataFormatException;

import org.junit.jupiter.api.Test;

/**
 * Compression and decompression by {@link ZlibCompression}.
 */
class ZlibCompressionTest {

    private final ZlibCompression zlib = new ZlibCompression();

    /**
     * 3000 entries cycle through 50 values, giving 600 entries of 8 bytes and 2400 of 9, so 26,400
     * bytes of repetitive text, more than the 10,000 bytes the tests slice.
     */
    private static byte[] data() {
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 3000; i++) {
            sb.append("value ").append(i % 50).append(';');
        }
        return sb.toString().getBytes(UTF_8);
    }

    @Test
    void streamCompressesWhatIsWrittenToIt() throws Exception {
        final byte[] data = data();
        final IBytesOutputStream stream = ZlibCompression.forThread().resetIBytesOutputStream(1);
        // Splitting the writes at 5000 feeds the bulk path and the single-byte path into the same
        // stream.
        stream.write(data, 0, 5000);
        stream.write(data[5000]);
        stream.write(data, 5001, data.length - 5001);

        // Taking the bytes ends the stream: the write after this point is expected to throw
        // IllegalStateException.
        final byte[] compressed = stream.toByteArray();

        assertArrayEquals(data, zlib.decompress(compressed, 0, compressed.length).toByteArray());
        assertThrows(IllegalStateException.class, () -> stream.write(1));
    }

    @Test
    void truncatedOrForeignDataIsRejected() {
        // Only the first 10,000 bytes are compressed. Half of the compressed bytes lack the end of
        // the stream, and the first 100 raw bytes are not zlib data, so both must raise
        // DataFormatException.
        final byte[] compressed = zlib.compress(-1, data(), 0, 10_000).toByteArray();
        assertThrows(DataFormatException.class, () -> zlib.decompress(compressed, 0, compressed.length / 2));
        assertThrows(DataFormatException.class, () -> zlib.decompress(data(), 0, 100));
    }
}
