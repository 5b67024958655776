package com.dortaria.diffusion.utils.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * I/O helpers.
 */
public final class IOUtils {

    private static final Logger LOG = LoggerFactory.getLogger(IOUtils.class);

    private IOUtils() {
    }

    /**
     * Closes a resource, logging and otherwise ignoring any failure.
     *
     * @param closeable the resource, may be null
     */
    public static void closeQuietly(AutoCloseable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            }
            catch (Exception e) {
                LOG.debug("Failed to close {}", closeable, e);
            }
        }
    }

    /**
     * Reads a stream to its end.
     *
     * @param in the stream
     * @return the bytes read
     * @throws IOException if the stream fails or is null
     */
    public static byte[] toByteArray(InputStream in) throws IOException {
        if (in == null) {
            throw new IOException("No input stream");
        }
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    /**
     * Writes a short, most significant byte first.
     *
     * @param out the stream
     * @param value the value
     * @throws IOException if the stream fails
     */
    public static void writeShortBigEndian(OutputStream out, short value) throws IOException {
        out.write(value >> 8);
        out.write(value);
    }

    /**
     * Writes an int, most significant byte first.
     *
     * @param out the stream
     * @param value the value
     * @throws IOException if the stream fails
     */
    public static void writeIntBigEndian(OutputStream out, int value) throws IOException {
        out.write(value >> 24);
        out.write(value >> 16);
        out.write(value >> 8);
        out.write(value);
    }
}
