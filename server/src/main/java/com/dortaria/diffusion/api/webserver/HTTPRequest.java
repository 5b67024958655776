package com.dortaria.diffusion.api.webserver;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.http.HTTPMethod;

import java.nio.ByteBuffer;
import java.util.Map;

/**
 * An HTTP request passed to an {@link HTTPServiceHandler}, through which the handler answers it.
 */
public interface HTTPRequest {

    /**
     * @return the request method
     */
    HTTPMethod getMethod();

    /**
     * @return the request URL as sent: the path and any query
     */
    String getURL();

    /**
     * @return the path of the request URL, without the query
     */
    String getPath();

    /**
     * Returns a query parameter.
     *
     * @param name the parameter name
     * @return its first value, or null if the request has no such parameter
     */
    String getParameter(String name);

    /**
     * Returns a header.
     *
     * @param name the header name, in any case
     * @return its value, or null if the request has no such header
     */
    String getHeader(String name);

    /**
     * @return the headers, keyed by their names in lower case
     */
    Map<String, String> getHeaders();

    /**
     * @return the body of the request; empty if it has none
     */
    byte[] getContent();

    /**
     * @return the address of the client
     */
    String getRemoteAddress();

    /**
     * Writes the response to the request.
     *
     * @param response the complete response, status line and headers included
     * @throws APIException if the response cannot be written
     */
    void writeResponse(ByteBuffer response) throws APIException;

    /**
     * Closes the connection of the request without answering it.
     */
    void close();
}
