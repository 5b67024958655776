package com.dortaria.diffusion.mqtt;

/**
 * The format of the payload of an MQTT PUBLISH. The MQTT payload format indicator gives
 * unspecified bytes or UTF-8; a content type of application/json gives JSON.
 */
public enum MQTTPayloadFormat {
    /** Unspecified bytes. */
    UNSPECIFIED,
    /** UTF-8 text. */
    UTF8,
    /** JSON text. */
    JSON;

    private static final MQTTPayloadFormat[] FORMATS = values();

    /**
     * @param b the payload format indicator of a PUBLISH
     * @return the format
     * @throws MQTTMalformedPacketException if the indicator is neither 0 nor 1
     */
    public static MQTTPayloadFormat fromMQTTByte(byte b) throws MQTTMalformedPacketException {
        if (b == 0) {
            return UNSPECIFIED;
        }
        if (b == 1) {
            return UTF8;
        }
        throw new MQTTMalformedPacketException("Invalid payload format indicator " + b);
    }

    /**
     * @return the code of this format between servers
     */
    public byte toByte() {
        return (byte) ordinal();
    }

    /**
     * @param b the code of a format between servers, as {@link #toByte()} gives
     * @return the format
     * @throws MQTTMalformedPacketException if the code is not known
     */
    public static MQTTPayloadFormat fromByte(byte b) throws MQTTMalformedPacketException {
        if (b < 0 || b >= FORMATS.length) {
            throw new MQTTMalformedPacketException("Invalid payload format " + b);
        }
        return FORMATS[b];
    }
}
