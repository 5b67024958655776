package com.dortaria.diffusion.webserver.services.fileservice.cache;

import com.dortaria.diffusion.api.webserver.HTTPRequest;
import com.dortaria.diffusion.http.InternalHTTPRequest;

import java.io.IOException;

/**
 * A file held by the cache of a virtual host, which answers requests for it.
 */
public abstract class CacheEntry {

    /**
     * Answers a request for the file.
     *
     * @param request the request
     * @param apiRequest the request as the HTTP service API sees it
     * @param acceptGzip true if the client accepts gzip compressed content
     * @throws IOException if the response cannot be written
     */
    public abstract void processRequest(InternalHTTPRequest request, HTTPRequest apiRequest, boolean acceptGzip)
        throws IOException;

    /**
     * @return the bytes the entry holds in memory
     */
    public abstract int size();
}
