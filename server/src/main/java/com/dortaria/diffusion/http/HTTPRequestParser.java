package com.dortaria.diffusion.http;

import com.dortaria.diffusion.comms.websocket.MaxMessageSizeException;
import com.dortaria.diffusion.io.http.ChunkUtils;
import com.dortaria.diffusion.io.http.ParseHTTPException;
import com.dortaria.diffusion.io.nio.WritableNetworkChannel;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.function.ToIntFunction;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

/**
 * A collection of static methods for HTTP request parsing.
 */
@ThreadSafe
public final class HTTPRequestParser {

    private static final String CONTENT_LENGTH = "content-length";
    private static final String TRANSFER_ENCODING = "transfer-encoding";
    private static final String CHUNKED = "chunked";
    private static final byte[] EMPTY_BYTES = new byte[0];

    private HTTPRequestParser() {
    }

    /**
     * Parse the message given the start line and headers.
     *
     * @param networkChannel the network channel.
     * @param maximumContentLength the maximum content length allowed.
     * @param headers headers parsed for the current message
     * @param buffer the {@link ByteBuffer} to read from.
     * @param writeTimeout for the response
     *
     * @return the parsed {@link InternalHTTPRequest} or {@code null} if the
     * message is not fully formed.
     * @throws IOException for malformed content.
     */
    public static InternalHTTPRequest parseHTTPRequest(
        WritableNetworkChannel networkChannel,
        ToIntFunction<InternalURI> maximumContentLength,
        HTTPHeaders headers,
        ByteBuffer buffer,
        long writeTimeout)
        throws IOException {

        RequestLine requestLine = new RequestLine(headers.getFirstLine());

        final InternalURI target = requestLine.getTarget();
        final byte[] contentBytes;
        // When the transfer encoding is chunked, any content-length header is ignored.
        if (isChunkEncoded(headers)) {
            // We need to iterate over the chunks to assert the entire content
            // is available before accumulating the data
            int start = buffer.position();
            // The first pass copies nothing. It only sums the chunk sizes and checks the limit
            // after each chunk, so an oversized body is rejected before all of it has arrived. For
            // example, chunks of 10 and 20 bytes give 10 and then 30.
            Integer contentLength = parseChunkEncodedBuffer(
                buffer,
                0,
                (t, b) -> {
                    int newLength = t + b.remaining();
                    checkContentLength(
                        maximumContentLength.applyAsInt(target),
                        newLength);
                    return newLength;
                });

            if (contentLength == null) {
                // The content is not fully formed
                return null;
            } else {
                // Rewinds to the first chunk size so the second pass reads the same chunks into an
                // array of exactly the summed length. The buffer is unchanged since the first
                // pass, so this pass also completes and its result can be ignored.
                buffer.position(start);
                contentBytes = new byte[contentLength];
                parseChunkEncodedBuffer(
                    buffer,
                    0,
                    (t, b) -> {
                        int l = b.remaining();
                        buffer.get(contentBytes, t, l);
                        return t + l;
                    });
            }
        } else {
            // With neither header, the request has an empty body.
            final String contentLengthHeader = headers.find(CONTENT_LENGTH);
            if (contentLengthHeader != null) {
                int contentLength;
                try {
                    // Values beyond the int range fail to parse and are reported as a bad content
                    // length. A leading sign parses, so negative values are rejected below.
                    contentLength = Integer.parseInt(contentLengthHeader);
                } catch (NumberFormatException e) {
                    throw new ParseHTTPException("Bad content length");
                }
                if (contentLength < 0) {
                    throw new ParseHTTPException("Bad content length");
                }

                checkContentLength(
                    maximumContentLength.applyAsInt(target),
                    contentLength);

                // An incomplete body gives null with the position at the limit, the same as an
                // incomplete chunked body.
                if (buffer.remaining() < contentLength) {
                    // Not enough data to complete message
                    buffer.position(buffer.limit());
                    return null;
                }

                contentBytes = new byte[contentLength];
                // Reads exactly the declared length. Any bytes after the body stay in the buffer.
                buffer.get(contentBytes);
            } else {
                contentBytes = EMPTY_BYTES;
            }
        }

        return new InternalHTTPRequestImpl(
            networkChannel,
            requestLine.getMethod(),
            target,
            requestLine.getVersion(),
            headers,
            contentBytes,
            writeTimeout);
    }

    private static void checkContentLength(
        final int maximumContentLength,
        final int contentLength)
        throws MaxMessageSizeException {
        // A length equal to the maximum is allowed. The maximum is looked up for each request
        // target.
        if (contentLength > maximumContentLength) {
            throw MaxMessageSizeException.logWithoutStackTrace(
                "Content length too long as either defined by " +
                    "max-inbound-request-size" +
                    " or max-message-size");
        }
    }

    /**
     * Are the <code>transfer-encoding</code> headers set to chunk.
     *
     * @param headers headers
     *
     * @return {@code true} if the <code>transfer-encoding</code> headers are
     * set to chunk.
     * @throws IOException if malformed content is found.
     */
    private static boolean isChunkEncoded(HTTPHeaders headers)
        throws IOException {
        String transferEncoding = headers.find(TRANSFER_ENCODING);
        if (transferEncoding == null) {
            return false;
        } else if (CHUNKED.equals(transferEncoding)) {
            return true;
        } else {
            throw new ParseHTTPException(
                "Unsupported transfer encoding: " + transferEncoding);
        }
    }

    /**
     * Parse chunked encoded content from the currently buffer. Recognise when
     * the stream is fully formed.
     *
     * @param buffer to parse from
     * @param initial the initial state
     * @param accumulate accumulation of the state as each chunk of data is
     * parsed.
     * @param <T> the type of the accumulated state
     *
     * @return the data that has accumulated so far or {@code null} if the
     * buffer is incomplete
     * @throws IOException if a parse error occurs
     */
    static <T> T parseChunkEncodedBuffer(
        ByteBuffer buffer,
        T initial,
        ChunkAccumulator<T> accumulate)
        throws IOException {
        T state = initial;
        while (true) {
            int cs = ChunkUtils.readChunkSize(buffer);

            // A size of -1 is treated as an incomplete buffer, like a short chunk. Both cases move
            // the position to the limit and return null.
            if (cs == -1) {
                buffer.position(buffer.limit());
                return null;
            } else if (cs + 4 > buffer.remaining()) {
                buffer.position(buffer.limit());
                return null;
            } else {
                int limit = buffer.limit();
                int endOfChunk = buffer.position() + cs;
                // Narrows the limit so the accumulator sees only this chunk's data. The position
                // is then forced to the chunk end whatever the accumulator consumed, and the
                // original limit is restored.
                buffer.limit(endOfChunk);
                state = accumulate.apply(state, buffer);
                buffer.position(endOfChunk);
                buffer.limit(limit);

                if (!consumeCRLF(buffer)) {
                    // Have enough data to know that the chunks are bad
                    throw new ParseHTTPException(
                        "Malformed chunked encoding: expected CRLF");
                }

                // A CRLF straight after the chunk's own CRLF ends the body. Otherwise the loop
                // reads the next chunk size.
                if (consumeCRLF(buffer)) {
                    return state;
                }
            }
        }
    }

    /**
     * Attempt to consume a single <code>CRLF</code> sequence.
     *
     * @param buffer the buffer to consume
     *
     * @return {@code true} if the end of the frame was consumed
     */
    private static boolean consumeCRLF(ByteBuffer buffer) {
        int p = buffer.position();

        // Absolute reads of the CR and LF bytes. The caller must ensure two bytes are available
        // from the position.
        if (buffer.get(p) == 13 && buffer.get(p + 1) == 10) {
            buffer.position(p + 2);
            return true;
        }

        return false;
    }

    /**
     * Supplies new data to an accumulating data type.
     *
     * @param <T> the type of the data being accumulated
     */
    @FunctionalInterface
    interface ChunkAccumulator<T> {

        /**
         * Supply the next chunk of new data to be accumulated.
         *
         * @param state the current state
         * @param b the latest buffer
         *
         * @return the current state that after accumulating the latest data
         * contained within {@code b}
         * @throws IOException on error
         */
        T apply(T state, ByteBuffer b)
            throws IOException;
    }

    /**
     * A parsed HTTP method and target URI from the first line of an HTTP
     * request.
     */
    @Immutable
    private static final class RequestLine {
        private final HTTPMethod method;

        private final InternalURI target;

        private final String version;

        /**
         * Create {@link RequestLine} instance from the specified read line.
         *
         * @param statusLine the status line to parse
         *
         * @throws ParseHTTPException on bad request.
         */
        RequestLine(String statusLine)
            throws ParseHTTPException {
            // Status line should formed as follows
            //
            // +----------------------------------------------+
            // | request-line = method SP request-target SP   |
            // |                HTTP-version CRLF             |
            // |                                              |
            // | method = token                               |
            // |                                              |
            // | request-target = origin-form                 |
            // |                | absolute-form              |
            // |                | authority-form             |
            // |                | asterisk-form              |
            // |                                              |
            // | HTTP-version =  HTTP-name '/' DIGIT '.' DIGIT|
            // | HTTP-name = %x48.54.54.50         ; "HTTP"   |
            // +----------------------------------------------+

            int endOfMethod = statusLine.indexOf(' ');
            // Also rejects a line with no space, where indexOf gives -1.
            if (endOfMethod < 3 || endOfMethod > 10) {
                // Method must be between 3 and 10 characters long
                throw new ParseHTTPException("Invalid HTTP method");
            } else {
                method =
                    HTTPMethod.parse(statusLine.substring(0, endOfMethod));
            }

            int startOfTarget = endOfMethod + 1;
            int endOfTarget = statusLine.indexOf(' ', startOfTarget);
            // Rejects two adjacent spaces (an empty target) and a missing second space (-1).
            if (endOfTarget < startOfTarget + 1) {
                // Need at least a single character for target
                throw new ParseHTTPException("Invalid URI");
            } else {
                target =
                    InternalURI.parseURI(statusLine, startOfTarget, endOfTarget);
            }

            // The version is everything after the second space. It must be exactly HTTP/1.1 or
            // HTTP/1.0, so trailing characters are rejected.
            version = statusLine.substring(endOfTarget + 1);
            if (!"HTTP/1.1".equals(version)
                && !"HTTP/1.0".equals(version)) {
                throw new ParseHTTPException(
                    "Unsupported version [" + version + ']');
            }
        }

        /**
         * @return the method
         */
        HTTPMethod getMethod() {
            return method;
        }

        /**
         * @return parsed target URI
         */
        InternalURI getTarget() {
            return target;
        }

        /**
         * @return the HTTP version
         */
        String getVersion() {
            return version;
        }
    }
}
