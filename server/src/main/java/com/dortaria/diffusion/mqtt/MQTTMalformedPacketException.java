package com.dortaria.diffusion.mqtt;

import java.io.IOException;

/**
 * Thrown when an MQTT packet cannot be parsed.
 */
public final class MQTTMalformedPacketException extends IOException {
    private static final long serialVersionUID = 1L;

    /**
     * @param message what is wrong
     */
    public MQTTMalformedPacketException(String message) {
        super(message);
    }
}
