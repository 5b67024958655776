/*
 * Presents an internal request and its channel as the HTTPRequest that service handlers receive.
 * Getters delegate straight to the internal request, except getHeader, which lower-cases the name
 * first.
 */
package com.dortaria.diffusion.webserver.services;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.webserver.HTTPRequest;
import com.dortaria.diffusion.http.HTTPMethod;
import com.dortaria.diffusion.http.InternalHTTPRequest;
import com.dortaria.diffusion.io.nio.NetworkChannel;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;

import net.jcip.annotations.ThreadSafe;

/**
 * An {@link InternalHTTPRequest} as the {@link HTTPRequest} of the HTTP service API.
 */
@ThreadSafe
public final class HTTPRequestAdapter implements HTTPRequest {

    private final InternalHTTPRequest theRequest;
    private final NetworkChannel theChannel;

    /**
     * Constructor.
     *
     * @param request the request
     * @param channel the connection of the request
     */
    public HTTPRequestAdapter(InternalHTTPRequest request, NetworkChannel channel) {
        theRequest = request;
        theChannel = channel;
    }

    @Override
    public HTTPMethod getMethod() {
        return theRequest.getMethod();
    }

    @Override
    public String getURL() {
        return theRequest.getURI().toString();
    }

    @Override
    public String getPath() {
        // This gives scheme, authority and path together, not the bare path. It is the same string
        // that HTTPService matches its URL pattern against.
        return theRequest.getURI().getSchemeAuthorityPath();
    }

    @Override
    public String getParameter(String name) {
        return theRequest.getParameter(name);
    }

    @Override
    public String getHeader(String name) {
        // The lower-cased form is looked up, so "Content-Type" and "content-type" find the same
        // field. Locale.ROOT keeps the result free of locale rules such as the Turkish dotless i.
        return theRequest.getHeader(name.toLowerCase(java.util.Locale.ROOT));
    }

    @Override
    public Map<String, String> getHeaders() {
        return theRequest.getHeaders().getFields();
    }

    @Override
    public byte[] getContent() {
        return theRequest.getBody();
    }

    @Override
    public String getRemoteAddress() {
        return theRequest.getRemoteAddress();
    }

    @Override
    public void writeResponse(ByteBuffer response) throws APIException {
        try {
            theRequest.writeResponse(response);
        }
        catch (IOException e) {
            // The IOException is kept as the cause, so handlers see only the API exception.
            throw new APIException("Failed to write HTTP response", e);
        }
    }

    @Override
    public void close() {
        // This closes the whole connection, not just this request.
        theChannel.close();
    }

    @Override
    public String toString() {
        return theRequest.toString();
    }
}
