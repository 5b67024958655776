package com.dortaria.diffusion.webserver.services.fileservice.cache;

import com.dortaria.diffusion.api.webserver.HTTPRequest;
import com.dortaria.diffusion.http.InternalHTTPRequest;
import com.dortaria.diffusion.webserver.services.fileservice.VirtualHost;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * A cached file with an entity tag: a request whose {@code If-None-Match} names the tag is
 * answered with 304 Not Modified.
 */
public abstract class StaticContentCacheEntry extends CacheEntry {

    private final File theFile;
    private final String theMimeType;
    private final VirtualHost theVirtualHost;
    private final String theETag;
    private final long theLastModified;

    /**
     * Constructor.
     *
     * @param file the file
     * @param mimeType its MIME type
     * @param virtualHost the virtual host that serves it
     * @param etag its entity tag
     */
    protected StaticContentCacheEntry(File file, String mimeType, VirtualHost virtualHost, String etag) {
        theFile = file;
        theMimeType = mimeType;
        theVirtualHost = virtualHost;
        theETag = etag;
        theLastModified = file.lastModified();
    }

    @Override
    public final void processRequest(InternalHTTPRequest request, HTTPRequest apiRequest, boolean acceptGzip)
        throws IOException {
        if (theETag.equals(request.getHeader("if-none-match"))) {
            request.writeResponse(ByteBuffer.wrap(
                ("HTTP/1.1 304 Not Modified\r\nETag: " + theETag + "\r\nContent-Length: 0\r\n\r\n")
                    .getBytes(StandardCharsets.US_ASCII)));
            return;
        }
        flushResponse(request, apiRequest, acceptGzip);
    }

    /**
     * Writes the file in full.
     *
     * @param request the request
     * @param apiRequest the request as the HTTP service API sees it
     * @param acceptGzip true if the client accepts gzip compressed content
     * @throws IOException if the response cannot be written
     */
    protected abstract void flushResponse(InternalHTTPRequest request, HTTPRequest apiRequest, boolean acceptGzip)
        throws IOException;

    /**
     * @return the file
     */
    protected final File getFile() {
        return theFile;
    }

    /**
     * @return its MIME type
     */
    protected final String getMimeType() {
        return theMimeType;
    }

    /**
     * @return the virtual host that serves it
     */
    protected final VirtualHost getVirtualHost() {
        return theVirtualHost;
    }

    /**
     * @return its entity tag
     */
    protected final String getETag() {
        return theETag;
    }

    /**
     * @return when the file was last changed, in milliseconds since the epoch
     */
    protected final long getLastModified() {
        return theLastModified;
    }

    @Override
    public int size() {
        return 0;
    }
}
