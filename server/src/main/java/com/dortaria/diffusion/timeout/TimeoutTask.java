package com.dortaria.diffusion.timeout;

/**
 * A task run when a timeout expires.
 */
@FunctionalInterface
public interface TimeoutTask {

    /**
     * Called when the timeout expires.
     *
     * @param now the current time in milliseconds
     */
    void onTimeout(long now);
}
