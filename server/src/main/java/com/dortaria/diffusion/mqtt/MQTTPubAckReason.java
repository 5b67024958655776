package com.dortaria.diffusion.mqtt;

/**
 * The outcome of an MQTT PUBLISH, as sent in a PUBACK, with the reason codes of MQTT 5.
 */
public enum MQTTPubAckReason {
    /** Accepted. */
    SUCCESS(0x00),
    /** The server failed. */
    IMPLEMENTATION_SPECIFIC_ERROR(0x83),
    /** The client may not publish to the topic. */
    NOT_AUTHORIZED(0x87),
    /** The topic name is not valid. */
    TOPIC_NAME_INVALID(0x90);

    private final byte theCode;

    MQTTPubAckReason(int code) {
        theCode = (byte) code;
    }

    /**
     * @return the reason code
     */
    public byte toByte() {
        return theCode;
    }
}
