package com.dortaria.diffusion.api.webserver;

import com.dortaria.diffusion.http.HTTPConstants;
import com.dortaria.diffusion.http.ServerHTTPConstants;
import com.dortaria.diffusion.io.bytes.IBytesOutputStream;
import com.dortaria.diffusion.io.bytes.IBytesOutputStreamImpl;
import com.dortaria.diffusion.util.concurrent.threads.FastThreadLocal;
import com.dortaria.diffusion.utils.CharsetUtils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;

/**
 * A single HTTP Response.
 *
 */
public class HTTPResponse {
    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance. English names and
     * GMT produce the HTTP date form, e.g. 0 formats as "Thu, 01 Jan 1970 00:00:00 GMT".
     */
    private static final FastThreadLocal<DateFormat> MODIFIED_DATE_FORMAT =
            FastThreadLocal.withInitial(() -> {
                DateFormat modifiedDateFormat =
                        new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH);
                modifiedDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                return modifiedDateFormat;
            });

    /**
     * The trailing space separates the version from a numeric code appended in writeHeaders.
     */
    private static final byte[] HTTP_VERSION_BYTES = CharsetUtils.stringToASCII("HTTP/1.1 ");
    private static final byte[] HTTP_206_RESPONSE_CRLF_BYTES =
        CharsetUtils.stringToASCII("HTTP/1.1 206 OK\r\n");
    private static final byte[] HTTP_401_RESPONSE_CRLF_BYTES =
        CharsetUtils.stringToASCII("HTTP/1.1 401 Unauthorized\r\n");
    private static final byte[] HTTP_416_RESPONSE_CRLF_BYTES =
            CharsetUtils.stringToASCII("HTTP/1.1 416 Requested Range not satisfiable\r\n");

    private static final String CONTENT_LENGTH = "Content-Length";
    private static final String CACHE_CONTROL = "Cache-Control";
    private static final String TRANSFER_ENCODING_BYTES = "Transfer-Encoding";
    private static final String LAST_MODIFIED = "Last-Modified";
    private static final String CONTENT_ENCODING = "Content-Encoding";
    private static final String ETAG_BYTES = "ETag";
    private static final String SET_COOKIE_HEADER = "Set-Cookie";
    private static final String CONNECTION = "Connection";

    private int theResponseCode = 200;
    private final HashMap<String, String> theHeaders;
    private byte[] theBody = null;
    private boolean isCompressionEnabled = false;
    private boolean isChunkedEncoded = false;
    private boolean isHeadResponse = false;

    /**
     * Constructor.
     */
    public HTTPResponse() {
        // Content-Type starts as text/html. Headers are HashMap keys, so names are case-sensitive,
        // and each name holds one value, so a second Set-Cookie replaces the first. Wire order
        // follows HashMap iteration.
        theHeaders = new HashMap<>(5);
        theHeaders.put("Content-Type", "text/html");
    }

    /**
     * Is compressed encoding enabled for this response.
     *
     * @return true on compressed encoding
     */
    public boolean isCompressionEnabled() {
        return isCompressionEnabled;
    }

    /**
     * Set the content mime type for this response.
     *
     * @param type
     *            mime type string to use
     */
    public void setMimeType(final String type) {
        setHeader("Content-Type", type);
    }

    /**
     * Set response code for this response.
     *
     * @param responseCode response code to use
     */
    public void setResponseCode(int responseCode) {
        theResponseCode = responseCode;
    }

    /** Set this to be a HEAD response. */
    public void setHeadResponse() {
        isHeadResponse = true;
    }

    /**
     * Set compressed encoding is enabled for this response.
     *
     * @param enabled true if gzip compression on. Request must support it.
     */
    public void setCompressionEnabled(boolean enabled) {
        this.isCompressionEnabled = enabled;
        if (enabled) {
            setHeader(CONTENT_ENCODING, "gzip");
        } else {
            removeHeader(CONTENT_ENCODING);
        }
    }

    /**
     * Set last modified date using a long timestamp.
     *
     * @param date epoch time for last modified date
     */
    public void setLastModifiedDate(long date) {
        // DateFormat.format(Object) takes a Number as epoch milliseconds, hence the boxing.
        setHeader(LAST_MODIFIED, MODIFIED_DATE_FORMAT.get().format(Long.valueOf(date)));
    }

    /**
     * Set a custom header for this HTTP response.
     *
     * @param header Header name
     * @param value Header value
     */
    public void setHeader(final String header, final String value) {
        theHeaders.put(header, value);
    }

    /**
     * Remove a header if present.
     *
     * @param header header name to remove
     * @return value of the removed header value
     */
    public String removeHeader(final String header) {
        return theHeaders.remove(header);
    }

    /**
     * Set an ETag header for this response.
     *
     * @param etag
     *            etag string to use
     */
    public void setETag(final String etag) {
        setHeader(ETAG_BYTES, etag);
    }

    /**
     * Fetch all active headers for this response.
     *
     * @return map with all headers
     */
    public HashMap<String, String> getHeaders() {
        // This returns the live map, so changes to it alter the written headers.
        return theHeaders;
    }

    /** Set the connection header to keep-alive. */
    public void setConnectionKeepAlive() {
        setHeader(CONNECTION, "Keep-Alive");
    }

    /** Set the connection header to close. */
    public void setConnectionClose() {
        setHeader(CONNECTION, "close");
    }

    /** Set the no-cache http header. */
    public void setNoCache() {
        setHeader(CACHE_CONTROL, "no-store, no-cache");
    }

    /** Set the chunked encoding http header. */
    public void setChunkedEncoding() {
        setHeader(TRANSFER_ENCODING_BYTES, "chunked");
        isChunkedEncoded = true;
    }

    /**
     * Set a cookie.
     *
     * @param token
     *            cookie token string
     */
    public void setCookie(final String token) {
        setHeader(SET_COOKIE_HEADER, token);
    }

    /**
     * Set origin header response.
     *
     * @param origin
     *            origin token string
     */
    public void setCorsResponseOrigin(final String origin) {
        setHeader("Access-Control-Allow-Origin", origin);
    }

    /**
     * Set the content length header explicitly.
     *
     * @param length
     *            content length in bytes
     */
    public void setContentLength(int length) {
        // generateResponseBuffer overwrites this unless the body is non-null and chunked.
        setHeader(CONTENT_LENGTH, (Integer.toString(length)));
    }

    private void writeHeaders(IBytesOutputStream out) {
        if (theResponseCode == 200) {
            out.write(ServerHTTPConstants.HTTP_200_RESPONSE_CRLF_BYTES);
        } else if (theResponseCode == 206) {
            out.write(HTTP_206_RESPONSE_CRLF_BYTES);
        } else if (theResponseCode == 401) {
            out.write(HTTP_401_RESPONSE_CRLF_BYTES);
        } else if (theResponseCode == 416) {
            out.write(HTTP_416_RESPONSE_CRLF_BYTES);
        } else {
            // Codes without a prebuilt line get no reason phrase, e.g. 404 writes "HTTP/1.1
            // 404\r\n".
            out.write(HTTP_VERSION_BYTES);
            out.asciiEncode(Integer.toString(theResponseCode));
            out.write(HTTPConstants.CRLF);
        }

        for (Map.Entry<String, String> entry : theHeaders.entrySet()) {
            out.utf8Encode(entry.getKey());
            // Headers are written as "name:value" with no space after the colon.
            out.write(':');
            out.utf8Encode(entry.getValue());
            out.write(HTTPConstants.CRLF);
        }
        // The empty line ends the header block.
        out.write(HTTPConstants.CRLF);
    }

    /**
     * Creates a response and copying it to the buffer.
     * @param buffer the buffer to put the response in
     * @throws IOException if the response could not be generated
     */
    public void populateResponseBuffer(ByteBuffer buffer) throws IOException {
        // The target needs enough remaining space, or ByteBuffer.put throws
        // BufferOverflowException.
        ByteBuffer result = generateResponseBuffer();
        buffer.put(result);
    }

    /**
     * Creates a new response.
     * @return the response as a byte buffer
     * @throws IOException if the new buffer could not be generated
     */
    public ByteBuffer generateResponseBuffer() throws IOException {
        IBytesOutputStream compressedContent = null;
        // A null body still sends an explicit Content-Length of 0.
        if (theBody == null) {
            setContentLength(0);
        } else if (isCompressionEnabled) {
            compressedContent = new IBytesOutputStreamImpl(theBody.length);
            // The whole body is compressed before the headers are written, because Content-Length
            // needs the compressed size. Closing the stream writes the gzip trailer before the
            // length is read.
            try (GZIPOutputStream zout = new GZIPOutputStream(compressedContent)) {
                zout.write(theBody);
            }
            if (!isChunkedEncoded) {
                setContentLength(compressedContent.length());
            }

        } else if (!isChunkedEncoded) {
            // A chunked, uncompressed body gets no Content-Length; the chunk size carries the
            // length instead.
            setContentLength(theBody.length);
        }

        // This thread's stream is reused, so its bytes are copied into a fresh buffer below
        // instead of being returned directly.
        IBytesOutputStream response = IBytesOutputStreamImpl.forThread();

        writeHeaders(response);

        // A HEAD response keeps the headers, including the body's Content-Length, but omits the
        // body.
        if (theBody != null && !isHeadResponse) {
            if (compressedContent != null) {
                if (isChunkedEncoded) {
                    response.asciiEncode(Integer.toHexString(compressedContent.length()));
                    response.write(HTTPConstants.CRLF);
                }
                compressedContent.copyTo(response);
                if (isChunkedEncoded) {
                    response.write(HTTPConstants.CRLF);
                }
            } else {
                if (isChunkedEncoded) {
                    // The body goes out as one chunk with a hex size line, e.g. 26 bytes gives
                    // "1a".
                    response.asciiEncode(Integer.toHexString(theBody.length));
                    response.write(HTTPConstants.CRLF);
                }
                response.write(theBody);
                if (isChunkedEncoded) {
                    response.write(HTTPConstants.CRLF);
                }
            }
        }

        final ByteBuffer responseBuffer = ByteBuffer.allocate(response.length());
        response.copyTo(responseBuffer);
        // After flipping, position is 0 and limit is the response length, ready for reading.
        responseBuffer.flip();
        return responseBuffer;
    }

    /**
     * Set the body/payload of the response.
     *
     * @param bb bytebuffer to set
     */
    public void setBody(ByteBuffer bb) {
        // This copies only the remaining bytes and advances the source buffer's position to its
        // limit.
        final byte[] bytes = new byte[bb.remaining()];
        bb.get(bytes);
        theBody = bytes;
    }

    /**
     * Set the body/payload of the response.
     *
     * @param bytes bytes to set
     */
    public @SuppressFBWarnings("EI_EXPOSE_REP2") void setBody(byte[] bytes) {
        // The array is kept by reference, so later changes to it alter the body.
        theBody = bytes;
    }
}
