package com.dortaria.diffusion.mqtt;

/**
 * The outcome of one topic filter of an MQTT SUBSCRIBE, as sent in a SUBACK, with the reason codes of MQTT 5.
 */
public enum MQTTSubscribeReason {
    /** Subscribed at QoS 0. */
    GRANTED_QOS0(0x00),
    /** The client may not subscribe. */
    NOT_AUTHORIZED(0x87),
    /** The topic filter is not valid. */
    TOPIC_FILTER_INVALID(0x8F);

    private final byte theCode;

    MQTTSubscribeReason(int code) {
        theCode = (byte) code;
    }

    /**
     * @return the reason code
     */
    public byte toByte() {
        return theCode;
    }
}
