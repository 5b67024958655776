package com.dortaria.diffusion.comms.connection.response;

import com.dortaria.diffusion.client.types.serialisation.EnumConverter;

/**
 * The outcome of a connection request, as a code on the wire.
 */
public enum ResponseCode {
    /** The session is connected. */
    OK(100, true),
    /** The server does not support the version asked for; the client may try an earlier one. */
    DOWNGRADE(102, true),
    /** The session is reconnected. */
    RECONNECTED(105, true),
    /** The session is reconnected but messages were lost. */
    RECONNECTED_WITH_MESSAGE_LOSS(106, true),
    /** The reverse connection is accepted. */
    REVERSE_CONNECTION_ACCEPTED(107, true),
    /** The connection request is not valid. */
    CONNECTION_PROTOCOL_ERROR(110, false),
    /** The principal or credentials were refused. */
    AUTHENTICATION_FAILED(111, false),
    /** The session to reconnect is not known. */
    UNKNOWN_SESSION(112, false),
    /** The session cannot be reconnected because messages were lost. */
    RECONNECTION_FAILED_MESSAGE_LOSS(113, false),
    /** The licence allows no more connections. */
    LICENSE_EXCEEDED(114, false),
    /** The server is still starting. */
    REJECTED_SERVER_INITIALISING(115, false),
    /** A server may not connect to itself. */
    LOOPBACK_DENIED(116, false),
    /** The cluster peer connection failed. */
    PEER_CONNECTION_FAILED(117, false),
    /** No secondary acceptor is defined with the name given. */
    SECONDARY_ACCEPTOR_NOT_FOUND(118, false);

    private static final EnumConverter<ResponseCode> CONVERTER;

    static {
        final EnumConverter.Builder<ResponseCode> builder = new EnumConverter.Builder<>(ResponseCode.class);
        for (ResponseCode code : values()) {
            builder.bimap(code.theCode, code);
        }
        CONVERTER = builder.build();
    }

    private final int theCode;
    private final boolean thisIsSuccess;

    ResponseCode(int code, boolean success) {
        theCode = code;
        thisIsSuccess = success;
    }

    /**
     * @return the code on the wire
     */
    public byte asByte() {
        return CONVERTER.toByte(this);
    }

    /**
     * @param b a code on the wire
     * @return the response code
     * @throws IllegalArgumentException if the code is not known
     */
    public static ResponseCode fromByte(byte b) {
        return CONVERTER.fromByte(b);
    }

    /**
     * @return true if the request succeeded
     */
    public boolean isSuccess() {
        return thisIsSuccess;
    }
}
