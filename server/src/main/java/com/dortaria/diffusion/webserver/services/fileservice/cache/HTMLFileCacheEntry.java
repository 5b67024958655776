package com.dortaria.diffusion.webserver.services.fileservice.cache;

import com.dortaria.diffusion.api.webserver.HTTPRequest;
import com.dortaria.diffusion.api.webserver.HTTPResponse;
import com.dortaria.diffusion.http.InternalHTTPRequest;
import com.dortaria.diffusion.utils.Base64;
import com.dortaria.diffusion.webserver.services.fileservice.VirtualHost;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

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
        super(file, mimeType, virtualHost, etag(content));
        theContent = content;
    }

    private static String etag(byte[] content) {
        try {
            return Base64.encode(MessageDigest.getInstance("MD5").digest(content));
        }
        catch (NoSuchAlgorithmException e) {
            throw new AssertionError(e);
        }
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
