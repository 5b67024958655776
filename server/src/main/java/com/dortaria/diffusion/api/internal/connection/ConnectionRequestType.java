package com.dortaria.diffusion.api.internal.connection;

import com.dortaria.diffusion.client.types.serialisation.EnumConverter;

/**
 * Whether a connection request opens a new session, resumes a disconnected one, or is a
 * primary server's reverse connection to a secondary.
 */
public enum ConnectionRequestType {
    /**
     * Open a new session.
     */
    CONNECT,

    /**
     * Resume a disconnected session.
     */
    RECONNECT,

    /**
     * Connect from a primary server to a secondary, which then opens the session.
     */
    REVERSE_CONNECT;

    /**
     * The byte codes of the request types in the connection handshake.
     */
    public static final EnumConverter<ConnectionRequestType> TYPE_CONVERTER =
        new EnumConverter.Builder<>(ConnectionRequestType.class)
            .bimap(0, CONNECT)
            .bimap(1, RECONNECT)
            .bimap(2, REVERSE_CONNECT)
            .build();
}
