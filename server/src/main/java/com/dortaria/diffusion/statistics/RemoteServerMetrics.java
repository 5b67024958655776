package com.dortaria.diffusion.statistics;

/**
 * Metrics of a remote server.
 */
@FunctionalInterface
public interface RemoteServerMetrics {

    /**
     * Add to the count of bytes of the topics replicated from the remote
     * server.
     *
     * @param count the number of bytes, negative for bytes removed
     */
    void addBytes(long count);
}
