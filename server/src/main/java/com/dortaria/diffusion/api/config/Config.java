package com.dortaria.diffusion.api.config;

/**
 * A part of the server configuration. Configuration can be changed until it is locked, which
 * happens when the server starts.
 */
public interface Config {

    /**
     * Returns whether this configuration is locked against change.
     *
     * @return true if locked
     */
    boolean isLocked();
}
