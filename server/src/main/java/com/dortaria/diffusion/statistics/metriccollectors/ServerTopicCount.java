package com.dortaria.diffusion.statistics.metriccollectors;

/**
 * The number of topics of the server.
 */
public interface ServerTopicCount {

    /**
     * @return the number of topics
     */
    long getTopicCount();
}
