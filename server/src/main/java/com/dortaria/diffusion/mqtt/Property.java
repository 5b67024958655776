package com.dortaria.diffusion.mqtt;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * The properties of MQTT 5 packets, each with its identifier and the type of its value.
 */
public enum Property {
    /** Identifier 0x01. */
    PAYLOAD_FORMAT_INDICATOR(0x01, DataType.BYTE),
    /** Identifier 0x02. */
    MESSAGE_EXPIRY_INTERVAL(0x02, DataType.FOUR_BYTE_INTEGER),
    /** Identifier 0x03. */
    CONTENT_TYPE(0x03, DataType.UTF8_STRING),
    /** Identifier 0x08. */
    RESPONSE_TOPIC(0x08, DataType.UTF8_STRING),
    /** Identifier 0x09. */
    CORRELATION_DATA(0x09, DataType.BINARY_DATA),
    /** Identifier 0x0B. */
    SUBSCRIPTION_IDENTIFIER(0x0B, DataType.VARIABLE_BYTE_INTEGER),
    /** Identifier 0x11. */
    SESSION_EXPIRY_INTERVAL(0x11, DataType.FOUR_BYTE_INTEGER),
    /** Identifier 0x12. */
    ASSIGNED_CLIENT_IDENTIFIER(0x12, DataType.UTF8_STRING),
    /** Identifier 0x13. */
    SERVER_KEEP_ALIVE(0x13, DataType.TWO_BYTE_INTEGER),
    /** Identifier 0x15. */
    AUTHENTICATION_METHOD(0x15, DataType.UTF8_STRING),
    /** Identifier 0x16. */
    AUTHENTICATION_DATA(0x16, DataType.BINARY_DATA),
    /** Identifier 0x17. */
    REQUEST_PROBLEM_INFORMATION(0x17, DataType.BYTE),
    /** Identifier 0x18. */
    WILL_DELAY_INTERVAL(0x18, DataType.FOUR_BYTE_INTEGER),
    /** Identifier 0x19. */
    REQUEST_RESPONSE_INFORMATION(0x19, DataType.BYTE),
    /** Identifier 0x1A. */
    RESPONSE_INFORMATION(0x1A, DataType.UTF8_STRING),
    /** Identifier 0x1C. */
    SERVER_REFERENCE(0x1C, DataType.UTF8_STRING),
    /** Identifier 0x1F. */
    REASON_STRING(0x1F, DataType.UTF8_STRING),
    /** Identifier 0x21. */
    RECEIVE_MAXIMUM(0x21, DataType.TWO_BYTE_INTEGER),
    /** Identifier 0x22. */
    TOPIC_ALIAS_MAXIMUM(0x22, DataType.TWO_BYTE_INTEGER),
    /** Identifier 0x23. */
    TOPIC_ALIAS(0x23, DataType.TWO_BYTE_INTEGER),
    /** Identifier 0x24. */
    MAXIMUM_QOS(0x24, DataType.BYTE),
    /** Identifier 0x25. */
    RETAIN_AVAILABLE(0x25, DataType.BYTE),
    /** Identifier 0x26. */
    USER_PROPERTY(0x26, DataType.UTF8_STRING_PAIR),
    /** Identifier 0x27. */
    MAXIMUM_PACKET_SIZE(0x27, DataType.FOUR_BYTE_INTEGER),
    /** Identifier 0x28. */
    WILDCARD_SUBSCRIPTION_AVAILABLE(0x28, DataType.BYTE),
    /** Identifier 0x29. */
    SUBSCRIPTION_IDENTIFIER_AVAILABLE(0x29, DataType.BYTE),
    /** Identifier 0x2A. */
    SHARED_SUBSCRIPTION_AVAILABLE(0x2A, DataType.BYTE);

    private static final Property[] BY_IDENTIFIER = new Property[128];

    static {
        for (Property p : values()) {
            BY_IDENTIFIER[p.theIdentifier] = p;
        }
    }

    private final byte theIdentifier;
    private final DataType theType;

    Property(int identifier, DataType type) {
        theIdentifier = (byte) identifier;
        theType = type;
    }

    /**
     * @return the identifier
     */
    public byte toByte() {
        return theIdentifier;
    }

    /**
     * @param identifier a property identifier
     * @return the property
     * @throws MQTTMalformedPacketException if the identifier is not known
     */
    public static Property fromByte(byte identifier) throws MQTTMalformedPacketException {
        final Property result = identifier >= 0 ? BY_IDENTIFIER[identifier] : null;
        if (result == null) {
            throw new MQTTMalformedPacketException("Unknown property " + identifier);
        }
        return result;
    }

    /**
     * Moves the position past the value of this property.
     *
     * @param in the packet, positioned at the value
     * @throws MQTTMalformedPacketException if the value is not complete
     */
    public void skip(ByteBuffer in) throws MQTTMalformedPacketException {
        try {
            switch (theType) {
            case BYTE:
                in.get();
                break;
            case TWO_BYTE_INTEGER:
                in.getShort();
                break;
            case FOUR_BYTE_INTEGER:
                in.getInt();
                break;
            case VARIABLE_BYTE_INTEGER:
                MQTTCodec.readVariableByteInteger(in);
                break;
            case UTF8_STRING_PAIR:
                MQTTCodec.readBinary(in);
                MQTTCodec.readBinary(in);
                break;
            default:
                MQTTCodec.readBinary(in);
                break;
            }
        }
        catch (BufferUnderflowException e) {
            throw new MQTTMalformedPacketException("Incomplete " + this + " property");
        }
    }

    private enum DataType {
        BYTE, TWO_BYTE_INTEGER, FOUR_BYTE_INTEGER, VARIABLE_BYTE_INTEGER, UTF8_STRING, UTF8_STRING_PAIR, BINARY_DATA
    }
}
