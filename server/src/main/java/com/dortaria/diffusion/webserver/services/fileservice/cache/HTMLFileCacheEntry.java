package com.dortaria.diffusion.webserver.services.fileservice.cache;

import com.dortaria.diffusion.api.webserver.HTTPRequest;
import com.dortaria.diffusion.api.webserver.HTTPResponse;
import com.dortaria.diffusion.http.InternalHTTPRequest;
import com.dortaria.diffusion.webserver.services.fileservice.VirtualHost;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A file held in memory, compressed for clients that accept it when it is larger than the
 * virtual host's compression threshold.
 */
public final class HTMLFileCacheEntry extends StaticContentCacheEntry {

    private final byte[] theContent;

    /**
     * Constructor.
     *
     * @param file the file
     * @param content its content, which the entry keeps
     * @param mimeType its MIME type
     * @param virtualHost the virtual host that serves it
     */
    public HTMLFileCacheEntry(File file, byte[] content, String mimeType, VirtualHost virtualHost) {
        super(file, mimeType, virtualHost, HTMLMappedFileCacheEntry.calculateEtag(ByteBuffer.wrap(content)));
        theContent = content;
    }

    @Override
    protected void flushResponse(InternalHTTPRequest request, HTTPRequest apiRequest, boolean acceptGzip)
        throws IOException {
        final HTTPResponse response = new HTTPResponse();
        response.setMimeType(getMimeType());
        response.setLastModifiedDate(getLastModified());
        response.setETag(getETag());
        response.setCompressionEnabled(
            acceptGzip && theContent.length > getVirtualHost().getCompressionThreshold());
        response.setBody(theContent);
        request.writeResponse(response.generateResponseBuffer());
    }

    @Override
    public int size() {
        return theContent.length;
    }
}
