package com.dortaria.diffusion.mqtt;

/**
 * The outcome of one topic filter of an MQTT UNSUBSCRIBE, as sent in an UNSUBACK, with the reason codes of MQTT 5.
 */
public enum MQTTUnsubscribeReason {
    /** Unsubscribed. */
    SUCCESS(0x00),
    /** There was no such subscription. */
    NO_SUBSCRIPTION_EXISTED(0x11),
    /** The client may not unsubscribe. */
    NOT_AUTHORIZED(0x87),
    /** The topic filter is not valid. */
    TOPIC_FILTER_INVALID(0x8F);

    private final byte theCode;

    MQTTUnsubscribeReason(int code) {
        theCode = (byte) code;
    }

    /**
     * @return the reason code
     */
    public byte toByte() {
        return theCode;
    }
}
