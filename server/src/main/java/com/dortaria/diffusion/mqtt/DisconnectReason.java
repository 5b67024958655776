package com.dortaria.diffusion.mqtt;

/**
 * Why an MQTT connection is closed, as sent in a DISCONNECT, with the reason codes of MQTT 5.
 */
public enum DisconnectReason {
    /** Closed normally. */
    NORMAL_DISCONNECTION(0x00),
    /** A packet could not be parsed. */
    MALFORMED_PACKET(0x81),
    /** A packet broke the protocol. */
    PROTOCOL_ERROR(0x82),
    /** The server failed. */
    IMPLEMENTATION_SPECIFIC_ERROR(0x83),
    /** Nothing was received within the keep alive time. */
    KEEP_ALIVE_TIMEOUT(0x8D),
    /** Another connection took over the session. */
    SESSION_TAKEN_OVER(0x8E),
    /** A topic alias was not valid. */
    TOPIC_ALIAS_INVALID(0x94),
    /** A packet was too large. */
    PACKET_TOO_LARGE(0x95),
    /** A limit has been reached. */
    QUOTA_EXCEEDED(0x97),
    /** Closed by an administrator. */
    ADMINISTRATIVE_ACTION(0x98),
    /** Retained messages are not supported. */
    RETAIN_NOT_SUPPORTED(0x9A),
    /** The QoS is not supported. */
    QOS_NOT_SUPPORTED(0x9B),
    /** Shared subscriptions are not supported. */
    SHARED_SUBSCRIPTIONS_NOT_SUPPORTED(0x9E),
    /** Subscription identifiers are not supported. */
    SUBSCRIPTION_IDENTIFIERS_NOT_SUPPORTED(0xA1);

    private final byte theCode;

    DisconnectReason(int code) {
        theCode = (byte) code;
    }

    /**
     * @return the reason code
     */
    public byte toByte() {
        return theCode;
    }
}
