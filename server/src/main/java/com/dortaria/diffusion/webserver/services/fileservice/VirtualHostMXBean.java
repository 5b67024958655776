package com.dortaria.diffusion.webserver.services.fileservice;

/**
 * The management interface of a virtual host of a file service.
 */
public interface VirtualHostMXBean {

    /** @return the name of the web server */
    String getWebServerName();

    /** @return the name of the file service */
    String getFileServiceName();

    /** @return the name of the virtual host */
    String getName();

    /** @return true if the files are not expected to change */
    boolean isStatic();

    /** @return the alias file */
    String getAliasFile();

    /** @return the document root */
    String getDocumentRoot();

    /** @return the host pattern */
    String getHost();

    /** @return the home page */
    String getHomePage();

    /** @return the error page */
    String getErrorPage();

    /** @return true if requests are logged */
    boolean isDebug();

    /** @return true if text files are minified */
    boolean isMinify();

    /** @return the size above which responses are compressed */
    int getCompressionThreshold();

    /** Stops serving requests. */
    void stopService();

    /** Starts serving requests. */
    void startService();

    /** @return the number of requests served */
    int getNumberOfRequests();

    /** @return the size of the cache in bytes */
    int getCacheSizeBytes();

    /** @return the number of entries of the cache */
    int getCacheSizeEntries();

    /** Empties the cache. */
    void clearCache();
}
