package com.dortaria.diffusion.comms.connector;

import java.util.function.Consumer;

/**
 * Something whose connection errors can be listened to.
 */
public interface ErrorListenerSupport {

    /**
     * Sets the action taken on an error of the connection. If the connection is closed already,
     * the action is taken at once.
     *
     * @param action the action
     */
    void onError(Consumer<Throwable> action);
}
