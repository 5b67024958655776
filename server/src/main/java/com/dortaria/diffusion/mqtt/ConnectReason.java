package com.dortaria.diffusion.mqtt;

/**
 * The outcome of an MQTT CONNECT, as sent in a CONNACK, with the reason codes of MQTT 5.
 */
public enum ConnectReason {
    /** Connected. */
    SUCCESS(0x00),
    /** An error with no more specific code. */
    UNSPECIFIED_ERROR(0x80),
    /** The CONNECT packet could not be parsed. */
    MALFORMED_PACKET(0x81),
    /** The CONNECT packet broke the protocol. */
    PROTOCOL_ERROR(0x82),
    /** The protocol version is not supported. */
    UNSUPPORTED_PROTOCOL_VERSION(0x84),
    /** The client is not authorised to connect. */
    NOT_AUTHORIZED(0x87),
    /** The authentication method is not supported. */
    BAD_AUTHENTICATION_METHOD(0x8C),
    /** The CONNECT packet is too large. */
    PACKET_TOO_LARGE(0x95),
    /** A limit has been reached. */
    QUOTA_EXCEEDED(0x97),
    /** The will QoS is not supported. */
    QOS_UNSUPPORTED(0x9B);

    private final byte theCode;

    ConnectReason(int code) {
        theCode = (byte) code;
    }

    /**
     * @return the reason code
     */
    public byte toByte() {
        return theCode;
    }
}
