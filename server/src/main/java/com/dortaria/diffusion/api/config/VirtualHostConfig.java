package com.dortaria.diffusion.api.config;

/**
 * A virtual host of a file service: the files served for requests to matching host names.
 */
public interface VirtualHostConfig extends Config {

    /**
     * Returns the name.
     *
     * @return the name
     */
    String getName();

    /**
     * Returns the host.
     *
     * @return the host
     */
    String getHost();

    /**
     * Returns the document root.
     *
     * @return the document root
     */
    String getDocumentRoot();

    /**
     * Returns the static flag.
     *
     * @return the static flag
     */
    boolean isStatic();

    /**
     * Returns the debug flag.
     *
     * @return the debug flag
     */
    boolean isDebug();

    /**
     * Returns the minify flag.
     *
     * @return the minify flag
     */
    boolean isMinify();

    /**
     * Returns the home page.
     *
     * @return the home page
     */
    String getHomePage();

    /**
     * Returns the error page.
     *
     * @return the error page
     */
    String getErrorPage();

    /**
     * Returns the alias file.
     *
     * @return the alias file
     */
    String getAliasFile();

    /**
     * Sets the alias file.
     *
     * @param aliasFile the name of the aliases file, found as the other configuration files are
     * @throws ConfigException if the configuration is locked or the name is blank
     */
    void setAliasFile(String aliasFile) throws ConfigException;

    /**
     * Returns the compression threshold.
     *
     * @return the compression threshold
     */
    int getCompressionThreshold();

    /**
     * Returns the cache.
     *
     * @return the cache
     */
    CacheConfig getCache();

    /**
     * Settings of the cache of served files.
     */
    interface CacheConfig {

        /**
         * Returns the size above which a file is mapped rather than read into memory.
         *
         * @return the size in bytes
         */
        long getFileSizeLimit();
    }
}
