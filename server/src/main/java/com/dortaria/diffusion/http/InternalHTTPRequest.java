package com.dortaria.diffusion.http;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * An HTTP request received by the server, with the means to answer it.
 */
public interface InternalHTTPRequest {

    /**
     * @return the method
     */
    HTTPMethod getMethod();

    /**
     * @return the target
     */
    InternalURI getURI();

    /**
     * @param name a query parameter name
     * @return its value, or null
     */
    String getParameter(String name);

    /**
     * @param name a header field name, in lower case
     * @return its value, or null
     */
    String getHeader(String name);

    /**
     * @return the head of the request
     */
    HTTPHeaders getHeaders();

    /**
     * @return the body; empty if there is none
     */
    byte[] getBody();

    /**
     * @return the address of the client
     */
    String getRemoteAddress();

    /**
     * @return the size of the request in bytes
     */
    int size();

    /**
     * @return when the request was received, in milliseconds since the epoch
     */
    long getTimestamp();

    /**
     * @return true if the connection is to stay open after the response
     */
    boolean isKeepAlive();

    /**
     * @param debugging true to log the responses to this request
     */
    void setDebugging(boolean debugging);

    /**
     * Writes a response on the connection of the request.
     *
     * @param response the response
     * @throws IOException if the write fails
     */
    void writeResponse(ByteBuffer response) throws IOException;

    /**
     * @return a 200 response with no content
     */
    ByteBuffer getEmptyResponse();

    /**
     * @return a 404 response
     */
    ByteBuffer getNotFoundResponse();

    /**
     * @return a 501 response
     */
    ByteBuffer getNotImplementedResponse();

    /**
     * @return the response to a request that names a session the server does not know
     */
    ByteBuffer getUnknownSessionResponse();
}
