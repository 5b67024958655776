package com.dortaria.diffusion.content.encoding;

import com.dortaria.diffusion.io.bytes.IBytesOutputStream;
import com.dortaria.diffusion.io.bytes.IBytesOutputStreamImpl;

import java.nio.ByteBuffer;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import net.jcip.annotations.NotThreadSafe;

/**
 * Compresses and decompresses zlib data. An instance reuses its buffers, so a result is valid
 * only until the instance is next used.
 */
@NotThreadSafe
public final class ZlibCompression {

    private static final ThreadLocal<ZlibCompression> FOR_THREAD = ThreadLocal.withInitial(ZlibCompression::new);

    private final Deflater theDeflater = new Deflater();
    private final Inflater theInflater = new Inflater();
    private final byte[] theBuffer = new byte[8192];
    private final IBytesOutputStreamImpl theOutput = new IBytesOutputStreamImpl();
    private final DeflatingOutputStream theDeflatingStream = new DeflatingOutputStream();

    /**
     * @return the calling thread's instance
     */
    public static ZlibCompression forThread() {
        return FOR_THREAD.get();
    }

    /**
     * @param level the compression level, 0 to 9, or -1 for the default
     * @param data holds the data
     * @param offset the offset of the first byte
     * @param length the number of bytes
     * @return the compressed data
     */
    public IBytesOutputStream compress(int level, byte[] data, int offset, int length) {
        theOutput.reset();
        theDeflater.reset();
        theDeflater.setLevel(level);
        theDeflater.setInput(data, offset, length);
        theDeflater.finish();
        while (!theDeflater.finished()) {
            theOutput.write(theBuffer, 0, theDeflater.deflate(theBuffer));
        }
        return theOutput;
    }

    /**
     * @param data holds the compressed data
     * @param offset the offset of the first byte
     * @param length the number of bytes
     * @return the decompressed data
     * @throws DataFormatException if the data is not valid zlib data
     */
    public IBytesOutputStream decompress(byte[] data, int offset, int length) throws DataFormatException {
        theOutput.reset();
        theInflater.reset();
        theInflater.setInput(data, offset, length);
        while (!theInflater.finished()) {
            final int n = theInflater.inflate(theBuffer);
            if (n == 0 && (theInflater.needsInput() || theInflater.needsDictionary())) {
                throw new DataFormatException("Truncated zlib data");
            }
            theOutput.write(theBuffer, 0, n);
        }
        return theOutput;
    }

    /**
     * Returns a stream that compresses what is written to it. Its content, length and copies are
     * of the compressed data; closing it or reading the content ends the compression.
     *
     * @param level the compression level, 0 to 9, or -1 for the default
     * @return the stream, emptied
     */
    public IBytesOutputStream resetIBytesOutputStream(int level) {
        theDeflatingStream.reset(level);
        return theDeflatingStream;
    }

    private final class DeflatingOutputStream extends IBytesOutputStream {
        private final IBytesOutputStreamImpl theCompressed = new IBytesOutputStreamImpl();
        private boolean theFinished;

        void reset(int level) {
            theCompressed.reset();
            theDeflater.reset();
            theDeflater.setLevel(level);
            theFinished = false;
        }

        @Override
        public void write(int b) {
            write(new byte[] {(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) {
            if (theFinished) {
                throw new IllegalStateException("Compressed stream already read");
            }
            theDeflater.setInput(b, off, len);
            while (!theDeflater.needsInput()) {
                theCompressed.write(theBuffer, 0, theDeflater.deflate(theBuffer));
            }
        }

        private IBytesOutputStreamImpl finished() {
            if (!theFinished) {
                theFinished = true;
                theDeflater.finish();
                while (!theDeflater.finished()) {
                    theCompressed.write(theBuffer, 0, theDeflater.deflate(theBuffer));
                }
            }
            return theCompressed;
        }

        @Override
        public void close() {
            finished();
        }

        @Override
        public int length() {
            return theFinished ? theCompressed.length() : theCompressed.length() + 2;
        }

        @Override
        public byte[] toByteArray() {
            return finished().toByteArray();
        }

        @Override
        public void copyTo(ByteBuffer buffer) {
            finished().copyTo(buffer);
        }

        @Override
        public void copyTo(IBytesOutputStream out) {
            finished().copyTo(out);
        }

        @Override
        public String fromUTF8() {
            return finished().fromUTF8();
        }
    }
}
