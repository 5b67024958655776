package com.dortaria.diffusion.api.internal.connection;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

import net.jcip.annotations.Immutable;

/**
 * The URL of a server to connect to: {@code ws}, {@code wss}, {@code http} or {@code https}, with
 * a host and optionally a port and path.
 */
@Immutable
public final class DiffusionURI {

    private final String scheme;

    private final String host;

    private final int port;

    private final String path;

    private DiffusionURI(String scheme, String host, int port, String path) {
        this.scheme = scheme;
        this.host = host;
        this.port = port;
        this.path = path;
    }

    /**
     * Parses a server URL.
     *
     * @param url the URL
     * @return the parsed URL
     * @throws IllegalArgumentException if the URL is not valid, has another scheme or has no host
     */
    public static DiffusionURI parse(String url) {
        final URI uri;
        try {
            uri = new URI(url);
        }
        catch (URISyntaxException | NullPointerException e) {
            throw new IllegalArgumentException("Invalid URL " + url, e);
        }
        final String scheme = uri.getScheme() == null ? null : uri.getScheme().toLowerCase(Locale.ROOT);
        final boolean secure;
        if ("ws".equals(scheme) || "http".equals(scheme)) {
            secure = false;
        }
        else if ("wss".equals(scheme) || "https".equals(scheme)) {
            secure = true;
        }
        else {
            throw new IllegalArgumentException("Unsupported scheme in URL " + url);
        }
        if (uri.getHost() == null) {
            throw new IllegalArgumentException("No host in URL " + url);
        }
        final int port = uri.getPort() < 0 ? (secure ? 443 : 80) : uri.getPort();
        final String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/diffusion" : uri.getRawPath();
        return new DiffusionURI(scheme, uri.getHost(), port, path);
    }

    /**
     * @return the scheme, in lower case
     */
    public String getScheme() {
        return scheme;
    }

    /**
     * @return true if the scheme is {@code wss} or {@code https}
     */
    public boolean isSecure() {
        return "wss".equals(scheme) || "https".equals(scheme);
    }

    /**
     * @return the host
     */
    public String getHost() {
        return host;
    }

    /**
     * @return the port; the default of the scheme if the URL gives none
     */
    public int getPort() {
        return port;
    }

    /**
     * @return the path; {@code /diffusion} if the URL gives none
     */
    public String getPath() {
        return path;
    }

    @Override
    public String toString() {
        return scheme + "://" + host + ':' + port + path;
    }
}
