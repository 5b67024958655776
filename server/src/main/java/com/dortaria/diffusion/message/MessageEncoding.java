package com.dortaria.diffusion.message;

/**
 * The encoding of a message body, carried in the two high bits of the message type byte, above
 * every message type.
 */
public enum MessageEncoding {
    /** The body is sent as it is. */
    NO_ENCODING(0x00),
    /** The body is compressed with zlib. */
    ZLIB(0x40);

    private static final int ENCODING_MASK = 0xC0;

    private final byte flag;

    MessageEncoding(int flag) {
        this.flag = (byte) flag;
    }

    /**
     * @param messageType a message type without encoding flags
     * @return the message type byte flagged with this encoding
     */
    public byte encodeWithMessageTypeByte(byte messageType) {
        return (byte) ((messageType & ~ENCODING_MASK) | flag);
    }

    /**
     * @param messageTypeByte a message type byte
     * @return the encoding that the byte carries
     */
    public static MessageEncoding fromMessageTypeByte(byte messageTypeByte) {
        return (messageTypeByte & ENCODING_MASK) == ZLIB.flag ? ZLIB : NO_ENCODING;
    }

    /**
     * @param messageTypeByte a message type byte
     * @return the message type without encoding flags
     */
    public static byte messageType(byte messageTypeByte) {
        return (byte) (messageTypeByte & ~ENCODING_MASK);
    }
}
