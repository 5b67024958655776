package com.dortaria.diffusion.timeout;

/**
 * Something scheduled or sent that can be cancelled.
 */
@FunctionalInterface
public interface Cancellable {

    /**
     * A cancellable with nothing to cancel.
     */
    Cancellable NONE = () -> { };

    /**
     * Cancels. Has no effect if already cancelled or complete.
     */
    void cancel();
}
