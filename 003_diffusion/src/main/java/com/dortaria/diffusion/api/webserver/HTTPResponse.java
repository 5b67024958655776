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
 * A HTTP response along with helper methods.
 */
public class HTTPResponse {

    /**
     * SimpleDateFormat keeps mutable state, so each thread gets its own instance. English names
     * and the GMT zone give the fixed "EEE, dd MMM yyyy HH:mm:ss GMT" form used in HTTP date
     * headers.
     */
    private static final FastThreadLocal<DateFormat> MODIFIED_DATE_FORMAT =
            FastThreadLocal.withInitial(() -> {
                DateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH);
                format.setTimeZone(TimeZone.getTimeZone("GMT"));
                return format;
            });

    /**
     * Used only for codes without a prebuilt status line. No reason phrase is written, so 503
     * becomes "HTTP/1.1 503\r\n".
     */
    private static final byte[] HTTP_VERSION_BYTES =  CharsetUtils.stringToASCII("HTTP/1.1 ");

    /**
     * Complete status lines for common codes are encoded once, so each response avoids formatting
     * them.
     */
    private static final byte[] HTTP_206_RESPONSE_CRLF_BYTES =  CharsetUtils.stringToASCII("HTTP/1.1 206 OK\r\n");
    private static final byte[] HTTP_401_RESPONSE_CRLF_BYTES =  CharsetUtils.stringToASCII("HTTP/1.1 401 Unauthorized\r\n");
    private static final byte[] HTTP_416_RESPONSE_CRLF_BYTES =  CharsetUtils.stringToASCII("HTTP/1.1 416 Requested Range not satisfiable\r\n");

    private static final String CONTENT_LENGTH = "Content-Length";
    private static final String CACHE_CONTROL = "Cache-Control";
    private static final String TRANSFER_ENCODING_BYTES = "Transfer-Encoding";
    private static final String LAST_MODIFIED = "Last-Modified";
    private static final String CONTENT_ENCODING = "Content-Encoding";
    private static final String ETAG_BYTES = "ETag";
    private static final String SET_COOKIE_HEADER = "Set-Cookie";
    private static final String CONNECTION = "Connection";

    /**
     * The HTTP response code. 200 for compliant responses.
     */
    private int theResponseCode = 200;

    /**
     * Should compression be enabled.
     */
    private boolean isCompressionEnabled = false;
    /**
     * Should chunked encoding be enabled.
     */
    private boolean isChunkedEncoded  =false;
    /**
     * Is HTTP response to a HEAD request
     */
    private boolean isHeadResponse = false;

    /**
     * The headers to be added to the response.
     */
    private final HashMap<String, String> theHeaders = new HashMap<>(5);

    /**
     * The encoded contents of the body of the response.
     */
    private byte[] theBody = null;

    /**
     * Constructs initial HTTPResponse
     */
    public HTTPResponse() {
        // Every response starts as text/html until setMimeType replaces the header.
        setMimeType("text/html");
    }

    /**
     * @return Whether gzip compression is enabled.
     */
    public boolean isCompressionEnabled() {
        return isCompressionEnabled;
    }

    /**
     * Sets the mime type of the response.
     * @param mimeType the mime type being returned.
     */
    public void setMimeType(String mimeType) {
        setHeader("Content-Type", mimeType);
    }

    /**
     * Sets the response code. 200 for compliant responses.
     * @param responseCode  The HTTP response code.
     */
    public void setResponseCode(int responseCode) {
        theResponseCode = responseCode;
    }

    /**
     * Indicates this is a response to a HEAD request
     */
    public void setHeadResponse() {
        this.isHeadResponse = true;
    }

    /**
     * Sets whether GZIP compression should be enabled. If set to
     * true the content encoding header is set and the body is compressed
     * when the response buffer is generated.
     * @param enableCompression     Whether to enable gzip.
     */
    public void setCompressionEnabled(boolean enableCompression) {
        isCompressionEnabled = enableCompression;
        // The flag and the header are kept in step, so turning compression off also drops the gzip
        // content encoding.
        if (isCompressionEnabled) {
            setHeader(CONTENT_ENCODING, "gzip");
        } else {
            removeHeader(CONTENT_ENCODING);
        }
    }

    /**
     * Sets the last modified date header field.
     */
    public void setLastModifiedDate(long timeInMillis) {
        // The long is boxed and DateFormat treats a Number as milliseconds since the epoch.
        setHeader(LAST_MODIFIED, MODIFIED_DATE_FORMAT.get().format(timeInMillis));
    }

    /**
     * Sets a generic header to be included within the response.
     * @param header
     * @param value
     */
    public void setHeader(String header, String value) {
         // Names are matched exactly and case-sensitively, so a later call with the same name
         // replaces the earlier value. Header output order follows HashMap iteration, not
         // insertion order.
         theHeaders.put(header, value);
    }

    /**
     * Removes a header from the response
     * @param header
     */
    public String removeHeader(String header) {
        return theHeaders.remove(header);
    }

    /**
     * Sets the etag header used for cacheing.
     * @param etag
     */
    public void setETag(String etag) {
        setHeader(ETAG_BYTES, etag);
    }

    /**
     * HTTP response headers
     * @return response headers
     */
    public HashMap<String, String> getHeaders(){
        return theHeaders;
    }

    /**
     * Indicates the request should be kept open
     */
    public void setConnectionKeepAlive() {
        setHeader(CONNECTION, "Keep-Alive");
    }

    /**
     * Indicates the request should be closed.
     */
    public void setConnectionClose() {
        setHeader(CONNECTION, "close");
    }


    public void setNoCache() {
        setHeader(CACHE_CONTROL, "no-store, no-cache");
    }

    /**
     * Indicates that the bytes of this response should
     * be chunked encoded. This will override content length.
     */
    public void setChunkedEncoding() {
        // Without compression, generateResponseBuffer then sets no Content-Length and sends the
        // body as a single chunk.
        setHeader(TRANSFER_ENCODING_BYTES, "chunked");
        isChunkedEncoded = true;
    }



    /**
     * Add a cookie for the response.
     * @param cookie The cookie token.
     */
    public void setCookie(String cookie) {
        setHeader(SET_COOKIE_HEADER, cookie);
    }

    /**
     * Set cors response origin
     * @param origin
     */
    public void setCorsResponseOrigin(String origin){
        setHeader("Access-Control-Allow-Origin", origin);
    }

    /**
     * Sets the content length header.
     * @param contentLength
     */
    public void setContentLength(int contentLength) {
        setHeader(CONTENT_LENGTH, "" + contentLength);
    }

    /**
     * Serialize the status line and response headers into the stream.
     * @param out               The stream to write the response to.
     */
    private void writeHeaders(IBytesOutputStream out) {
        if (theResponseCode == 200 ) {
            out.write(ServerHTTPConstants.HTTP_200_RESPONSE_CRLF_BYTES);
        }else if (theResponseCode == 206 ) {
            out.write(HTTP_206_RESPONSE_CRLF_BYTES);
        } else if (theResponseCode == 401) {
            out.write(HTTP_401_RESPONSE_CRLF_BYTES);
        } else if (theResponseCode == 416) {
            out.write(HTTP_416_RESPONSE_CRLF_BYTES);
        } else {
            out.write(HTTP_VERSION_BYTES);
            out.asciiEncode(Integer.toString(theResponseCode));
            out.write(HTTPConstants.CRLF);
        }

        // Headers are written as "Name:value" with no space after the colon.
        for (Map.Entry<String, String> header : theHeaders.entrySet()) {
            out.utf8Encode(header.getKey());
            out.write(':');
            out.utf8Encode(header.getValue());
            out.write(HTTPConstants.CRLF);
        }
        // The empty line ends the header block; the body follows directly.
        out.write(HTTPConstants.CRLF);
    }

    /**
     * The target needs at least the full response length remaining, or put throws
     * BufferOverflowException.
     */
    public void populateResponseBuffer(ByteBuffer target) throws IOException {
        ByteBuffer buffer = generateResponseBuffer();
        target.put(buffer);
    }

    public ByteBuffer generateResponseBuffer() throws IOException {
        IBytesOutputStream gzipedBody = null;
        // A missing body still gets an explicit zero length, including for HEAD responses.
        if (theBody == null) {
            setContentLength(0);
        } else {
            if (isCompressionEnabled) {
                // The body is compressed before the headers are written because Content-Length
                // must be the compressed size. Closing the stream writes the gzip trailer, so the
                // length is read only after the try block.
                gzipedBody = new IBytesOutputStreamImpl(theBody.length);
                try (final GZIPOutputStream zout = new GZIPOutputStream(gzipedBody)) {
                    zout.write(theBody);
                }
                // For a HEAD response this still reports the length of the body that would have
                // been sent.
                if (!isChunkedEncoded) {
                    setContentLength(gzipedBody.length());
                }
            } else if (!isChunkedEncoded) {
                setContentLength(theBody.length);
            }
        }
        final IBytesOutputStream response = IBytesOutputStreamImpl.forThread();
        writeHeaders(response);
        if (theBody != null && !isHeadResponse) {
            if (gzipedBody != null) {
                if (isChunkedEncoded) {
                    response.asciiEncode(Integer.toHexString(gzipedBody.length()));
                    response.write(HTTPConstants.CRLF);
                }
                gzipedBody.copyTo(response);
                if (isChunkedEncoded) {
                    response.write(HTTPConstants.CRLF);
                }
            } else {
                //Write the content
                if (isChunkedEncoded) {
                    // The chunk size is in hex, so a 300-byte body is prefixed with "12c".
                    response.asciiEncode(Integer.toHexString(theBody.length));
                    response.write(HTTPConstants.CRLF);
                }

                response.write(theBody);
                if (isChunkedEncoded) {
                    response.write(HTTPConstants.CRLF);
                }
            }
        }
        // The bytes are copied into a buffer sized exactly to the response.
        final ByteBuffer responseBuffer = ByteBuffer.allocate(response.length());
        response.copyTo(responseBuffer);
        // Flipping resets the position to 0, with the limit at the end of the written bytes.
        responseBuffer.flip();

        return responseBuffer;
    }

    /**
     * Sets the body of the response.
     * @param body
     */
    public void setBody(ByteBuffer body) {
        // Reads the remaining bytes, leaving the source buffer's position at its limit.
        final byte[] byteBody = new byte[body.remaining()];
        body.get(byteBody);

        setBody(byteBody);
    }

    @SuppressFBWarnings(value = "EI_EXPOSE_REP2",justification="")
    public void setBody(byte[] bodyBytes) {
        // The array is kept as it is, so later writes to it change what is sent.
        theBody = bodyBytes;
    }
}
