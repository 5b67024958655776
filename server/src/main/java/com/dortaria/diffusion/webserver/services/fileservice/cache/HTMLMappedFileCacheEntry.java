/*
 * Serves a static file from a read-only memory mapping as a complete HTTP 200 response:
 * Content-Length, Content-Type, Last-Modified and ETag headers, then the mapped bytes. create maps
 * the whole file once. The constructor hashes that mapping into an MD5 ETag for the superclass.
 * flushResponse reuses the one mapping for every request. The acceptGzip flag is not consulted
 * here, so the body is always sent as stored.
 */
package com.dortaria.diffusion.webserver.services.fileservice.cache;

import com.dortaria.diffusion.api.webserver.HTTPRequest;
import com.dortaria.diffusion.http.HTTPConstants;
import com.dortaria.diffusion.http.InternalHTTPRequest;
import com.dortaria.diffusion.http.ServerHTTPConstants;
import com.dortaria.diffusion.io.bytes.IBytesOutputStream;
import com.dortaria.diffusion.io.bytes.IBytesOutputStreamImpl;
import com.dortaria.diffusion.util.concurrent.threads.FastThreadLocal;
import com.dortaria.diffusion.utils.Base64;
import com.dortaria.diffusion.utils.CharsetUtils;
import com.dortaria.diffusion.webserver.services.fileservice.VirtualHost;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * An HTML file cache entry that is loaded using the virtual memory system.
 *
 */
public final class HTMLMappedFileCacheEntry extends StaticContentCacheEntry {
    /**
     * SimpleDateFormat keeps mutable state, so each thread gets its own instance. The pattern and
     * GMT zone give the English date form used in HTTP headers.
     */
    private static final FastThreadLocal<DateFormat> MODIFIED_DATE_FORMAT = FastThreadLocal.withInitial(() -> {
        final DateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format;
    });

    private static final byte[] ETAG_BYTES = CharsetUtils.stringToASCII("ETag: ");
    private static final byte[] LAST_MODIFIED_BYTES = CharsetUtils.stringToASCII("Last-Modified: ");
    private static final byte[] CONTENT_TYPE_BYTES = CharsetUtils.stringToASCII("Content-Type: ");

    private final ByteBuffer content;

    /**
     * Initialise the cache entry as a memory mapped content.
     *
     * @param theFile file to be read
     * @param theMimeType the mime type
     * @param theVirtualHost the virtual host
     * @return entry created
     * @throws IOException if any problem
     */
    public static HTMLMappedFileCacheEntry create(
            File theFile,
            String theMimeType,
            VirtualHost theVirtualHost) throws IOException {
        final MappedByteBuffer content;
        try (FileChannel channel = FileChannel.open(theFile.toPath())) {
            // The mapping covers the file's length at this moment. A Java mapping stays valid
            // after its channel is closed, so closing the channel here does not invalidate the
            // content.
            content = channel.map(FileChannel.MapMode.READ_ONLY, 0, theFile.length());
        }
        return new HTMLMappedFileCacheEntry(theFile, theMimeType, theVirtualHost, content);
    }

    /**
     * Initialise the cache entry as a memory mapped content.
     *
     * @param theFile file to be read
     * @param theMimeType the mime type
     * @param theVirtualHost the virtual host
     * @param content the preloaded buffer
     */
    private HTMLMappedFileCacheEntry(
            File theFile,
            String theMimeType,
            VirtualHost theVirtualHost,
            ByteBuffer content) {
        // Hashing reads the buffer through MessageDigest.update, which moves this buffer's
        // position to its limit; flushResponse therefore never relies on the shared buffer's
        // position.
        super(theFile, theMimeType, theVirtualHost, calculateEtag(content));
        this.content = content;
    }

    @Override
    protected void flushResponse(InternalHTTPRequest request, HTTPRequest apiRequest, boolean acceptGzip)
            throws IOException {
        // Each request gets its own read-only view with an independent position and limit, so
        // concurrent responses neither disturb each other nor change the shared mapping. Resetting
        // to 0 and capacity always sends the whole file.
        final ByteBuffer readOnlyBody = content.asReadOnlyBuffer();
        readOnlyBody.position(0);
        readOnlyBody.limit(readOnlyBody.capacity());
        // Write out the prepared headers
        request.writeResponse(responseHeaders(readOnlyBody.remaining()));
        // finally the body
        request.writeResponse(readOnlyBody);
    }

    private ByteBuffer responseHeaders(int length) {
        // The thread's reusable stream collects the header text. The bytes are then copied into a
        // new buffer of exactly out.length() bytes.
        final IBytesOutputStream out = IBytesOutputStreamImpl.forThread();
        out.write(ServerHTTPConstants.HTTP_200_RESPONSE_CRLF_BYTES);
        // The length equals the whole mapped file, for example 1024 for a 1024-byte file.
        writeHeader(out, HTTPConstants.CONTENT_LENGTH_BYTES, Integer.toString(length));
        writeHeader(out, CONTENT_TYPE_BYTES, getMimeType());
        writeHeader(out, LAST_MODIFIED_BYTES, MODIFIED_DATE_FORMAT.get().format(getLastModified()));
        writeHeader(out, ETAG_BYTES, getETag());
        // The empty line ends the header block, so the body bytes follow directly.
        out.write(HTTPConstants.CRLF);
        final ByteBuffer result = ByteBuffer.allocate(out.length());
        out.copyTo(result);
        // flip sets the limit to the bytes written and the position to 0, ready for writing to the
        // request.
        result.flip();
        return result;
    }

    private static void writeHeader(IBytesOutputStream out, byte[] key, String value) {
        out.write(key);
        // Header names are ASCII constants; only the value is UTF-8 encoded.
        out.utf8Encode(value);
        out.write(HTTPConstants.CRLF);
    }

    static String calculateEtag(ByteBuffer contents) {
        final MessageDigest md5;
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException ex) {
            // Every Java platform must support MD5, so this branch is not expected to run.
            throw new AssertionError(ex);
        }
        md5.update(contents);
        // A 16-byte MD5 digest becomes a 24-character Base64 ETag.
        return Base64.encode(md5.digest());
    }
}
