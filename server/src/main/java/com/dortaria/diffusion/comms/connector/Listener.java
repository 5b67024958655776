package com.dortaria.diffusion.comms.connector;

/**
 * Notified when connectors start.
 */
@FunctionalInterface
public interface Listener {

    /**
     * @param connector a connector that has started listening
     */
    void onStarted(Connector connector);
}
