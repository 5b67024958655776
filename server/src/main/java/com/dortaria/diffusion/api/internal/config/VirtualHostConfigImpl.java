package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.VirtualHostConfig;

/**
 * Implementation of {@link VirtualHostConfig}. A virtual host serves its document root's files as
 * they are, with {@code index.html} for a folder and the built-in 404 page for a missing file.
 */
public final class VirtualHostConfigImpl extends ConfigImpl implements VirtualHostConfig {

    private static final CacheConfig CACHE = () -> 1024L * 1024L;

    private final String name;

    private final String host;

    private final String documentRoot;

    private String aliasFile;

    /**
     * Constructor.
     *
     * @param name the virtual host name
     * @param host the regular expression that the Host header of requests must match
     * @param documentRoot the folder of the files served
     * @throws ConfigException if a value is blank
     */
    VirtualHostConfigImpl(String name, String host, String documentRoot) throws ConfigException {
        this.name = checkAndTrim("Virtual host name", name);
        this.host = checkAndTrim("Virtual host host", host);
        this.documentRoot = checkAndTrim("Virtual host document root", documentRoot);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getHost() {
        return host;
    }

    @Override
    public String getDocumentRoot() {
        return documentRoot;
    }

    @Override
    public boolean isStatic() {
        return false;
    }

    @Override
    public boolean isDebug() {
        return false;
    }

    @Override
    public boolean isMinify() {
        return false;
    }

    @Override
    public String getHomePage() {
        return "index.html";
    }

    @Override
    public String getErrorPage() {
        return null;
    }

    @Override
    public String getAliasFile() {
        return aliasFile;
    }

    @Override
    public void setAliasFile(String aliasFile) throws ConfigException {
        failIfLocked();
        this.aliasFile = checkAndTrim("Alias file", aliasFile);
    }

    @Override
    public int getCompressionThreshold() {
        return 1024;
    }

    @Override
    public CacheConfig getCache() {
        return CACHE;
    }
}
