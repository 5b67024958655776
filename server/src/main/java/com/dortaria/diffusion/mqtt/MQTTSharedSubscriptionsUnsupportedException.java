package com.dortaria.diffusion.mqtt;

/**
 * Thrown when a client asks for a shared subscription, which the server does not support.
 */
public final class MQTTSharedSubscriptionsUnsupportedException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * @param message what is wrong
     */
    public MQTTSharedSubscriptionsUnsupportedException(String message) {
        super(message);
    }
}
