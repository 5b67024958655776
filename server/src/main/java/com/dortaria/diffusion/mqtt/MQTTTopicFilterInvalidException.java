package com.dortaria.diffusion.mqtt;

/**
 * Thrown when an MQTT topic filter is not valid.
 */
public final class MQTTTopicFilterInvalidException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * @param message what is wrong
     */
    public MQTTTopicFilterInvalidException(String message) {
        super(message);
    }
}
