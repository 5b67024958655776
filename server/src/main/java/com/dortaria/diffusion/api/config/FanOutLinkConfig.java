package com.dortaria.diffusion.api.config;

/**
 * A link that copies the topics matching a selector from a fan-out connection.
 */
public interface FanOutLinkConfig extends Config {

    /**
     * Returns the name.
     *
     * @return the name
     */
    String getName();

    /**
     * Returns the selector.
     *
     * @return the selector
     */
    String getSelector();
}
