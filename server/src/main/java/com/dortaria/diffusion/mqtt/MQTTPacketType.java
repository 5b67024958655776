package com.dortaria.diffusion.mqtt;

/**
 * The MQTT control packet types, from the high four bits of the first byte of a packet.
 */
public enum MQTTPacketType {
    /** Connection request. */
    CONNECT,
    /** Connection acknowledgement. */
    CONNACK,
    /** Publish message. */
    PUBLISH,
    /** Publish acknowledgement. */
    PUBACK,
    /** Publish received. */
    PUBREC,
    /** Publish release. */
    PUBREL,
    /** Publish complete. */
    PUBCOMP,
    /** Subscribe request. */
    SUBSCRIBE,
    /** Subscribe acknowledgement. */
    SUBACK,
    /** Unsubscribe request. */
    UNSUBSCRIBE,
    /** Unsubscribe acknowledgement. */
    UNSUBACK,
    /** Ping request. */
    PINGREQ,
    /** Ping response. */
    PINGRESP,
    /** Disconnect notification. */
    DISCONNECT,
    /** Authentication exchange. */
    AUTH;

    private static final MQTTPacketType[] TYPES = values();

    /**
     * @return the first byte of a packet of this type, with no flags
     */
    public byte toByte() {
        return (byte) ((ordinal() + 1) << 4);
    }

    /**
     * @param header the first byte of a packet
     * @return the type
     * @throws MQTTMalformedPacketException if the byte names no type
     */
    public static MQTTPacketType fromByte(byte header) throws MQTTMalformedPacketException {
        final MQTTPacketType result = fromByte(header, null);
        if (result == null) {
            throw new MQTTMalformedPacketException("Invalid packet type " + ((header & 0xF0) >> 4));
        }
        return result;
    }

    /**
     * @param header the first byte of a packet
     * @param defaultType the result if the byte names no type
     * @return the type, or {@code defaultType}
     */
    public static MQTTPacketType fromByte(byte header, MQTTPacketType defaultType) {
        final int type = (header & 0xF0) >> 4;
        return type == 0 ? defaultType : TYPES[type - 1];
    }
}
