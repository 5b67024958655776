/*
 * Holds one parsed HTTP request together with the channel it arrived on, and writes responses back
 * on that channel with a fixed write timeout. Header lookups go to the parsed head and parameter
 * lookups to the URI. The canned responses are built from the request's own version and its
 * keep-alive rule, so a connection that is to close gets a Connection: close header.
 */
package com.dortaria.diffusion.http;

import com.dortaria.diffusion.io.nio.WritableNetworkChannel;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link InternalHTTPRequest} parsed from a connection.
 */
@ThreadSafe
public final class InternalHTTPRequestImpl implements InternalHTTPRequest {

    private static final Logger LOG = LoggerFactory.getLogger(InternalHTTPRequestImpl.class);

    private final WritableNetworkChannel theChannel;
    private final HTTPMethod theMethod;
    private final InternalURI theURI;
    private final String theVersion;
    private final HTTPHeaders theHeaders;
    private final byte[] theBody;
    private final long theWriteTimeout;
    /**
     * Taken when the object is constructed, not when a response is written.
     */
    private final long theTimestamp = System.currentTimeMillis();
    /**
     * Volatile, so a change made on one thread is seen by the thread that writes the responses.
     */
    private volatile boolean thisIsDebugging;

    /**
     * Constructor.
     *
     * @param channel the connection
     * @param method the method
     * @param uri the target
     * @param version the HTTP version
     * @param headers the head
     * @param body the body
     * @param writeTimeout the timeout of response writes, in milliseconds
     */
    public InternalHTTPRequestImpl(
        WritableNetworkChannel channel,
        HTTPMethod method,
        InternalURI uri,
        String version,
        HTTPHeaders headers,
        byte[] body,
        long writeTimeout) {
        theChannel = channel;
        theMethod = method;
        theURI = uri;
        theVersion = version;
        theHeaders = headers;
        theBody = body;
        theWriteTimeout = writeTimeout;
    }

    @Override
    public HTTPMethod getMethod() {
        return theMethod;
    }

    @Override
    public InternalURI getURI() {
        return theURI;
    }

    @Override
    public String getParameter(String name) {
        return theURI.getParameter(name);
    }

    @Override
    public String getHeader(String name) {
        return theHeaders.find(name);
    }

    @Override
    public HTTPHeaders getHeaders() {
        return theHeaders;
    }

    @Override
    public byte[] getBody() {
        return theBody;
    }

    @Override
    public String getRemoteAddress() {
        final InetSocketAddress address = theChannel.getRemoteAddress();
        // A channel without a remote address yields the text unknown instead of null, so callers
        // can log it directly.
        return address == null ? "unknown" : address.getAddress().getHostAddress();
    }

    @Override
    public int size() {
        // The head size includes the terminating empty line. For a 300-byte head and a 20-byte
        // body this gives 320.
        return theHeaders.size() + theBody.length;
    }

    @Override
    public long getTimestamp() {
        return theTimestamp;
    }

    /**
     * HTTP/1.1 keeps the connection unless asked to close it; HTTP/1.0 closes it unless asked to
     * keep it.
     */
    @Override
    public boolean isKeepAlive() {
        final String connection = theHeaders.find("connection");
        // Only the exact string HTTP/1.0 gets the 1.0 rule; any other version string follows the
        // 1.1 rule. The header value is compared ignoring case, so Keep-Alive also counts.
        if ("HTTP/1.0".equals(theVersion)) {
            return connection != null && connection.equalsIgnoreCase("keep-alive");
        }
        return connection == null || !connection.equalsIgnoreCase("close");
    }

    @Override
    public void setDebugging(boolean debugging) {
        thisIsDebugging = debugging;
    }

    @Override
    public void writeResponse(ByteBuffer response) throws IOException {
        // Logging needs both the per-request flag and the logger's debug level.
        if (thisIsDebugging && LOG.isDebugEnabled()) {
            LOG.debug("HTTP response to {}: {} bytes", this, response.remaining());
        }
        theChannel.write(response, theWriteTimeout);
    }

    @Override
    public ByteBuffer getEmptyResponse() {
        return response("200 OK");
    }

    @Override
    public ByteBuffer getNotFoundResponse() {
        return response("404 Not Found");
    }

    @Override
    public ByteBuffer getNotImplementedResponse() {
        return response("501 Not Implemented");
    }

    /**
     * The client is told the session is gone, with a 400 response.
     */
    @Override
    public ByteBuffer getUnknownSessionResponse() {
        return response("400 Bad Request");
    }

    private ByteBuffer response(String status) {
        // For an HTTP/1.0 request without a keep-alive header, a 404 becomes HTTP/1.0 404 Not
        // Found, Content-Length: 0 and Connection: close, each ending in CRLF, then the empty line
        // that ends the head. The zero length tells the client no body follows.
        final String text = theVersion + " " + status + "\r\nContent-Length: 0\r\n"
            + (isKeepAlive() ? "" : "Connection: close\r\n") + "\r\n";
        return ByteBuffer.wrap(text.getBytes(StandardCharsets.US_ASCII));
    }

    @Override
    public String toString() {
        return theMethod + " " + theURI;
    }
}
