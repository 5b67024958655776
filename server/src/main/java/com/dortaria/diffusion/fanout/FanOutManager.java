package com.dortaria.diffusion.fanout;

/**
 * Manages the fan-out connections that the configuration defines.
 */
public interface FanOutManager extends FanOutMissingTopicNotifiers {

    /**
     * Starts the connections.
     */
    void startClients();
}
