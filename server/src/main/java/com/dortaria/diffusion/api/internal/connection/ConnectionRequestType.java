package com.dortaria.diffusion.api.internal.connection;

import com.dortaria.diffusion.client.types.serialisation.EnumConverter;

/**
 * Whether a connection request opens a new session or resumes a disconnected one.
 */
public enum ConnectionRequestType {
    /**
     * Open a new session.
     */
    CONNECT,

    /**
     * Resume a disconnected session.
     */
    RECONNECT;

    /**
     * The byte codes of the request types in the connection handshake.
     */
    public static final EnumConverter<ConnectionRequestType> TYPE_CONVERTER =
        new EnumConverter.Builder<>(ConnectionRequestType.class)
            .bimap(0, CONNECT)
            .bimap(1, RECONNECT)
            .build();
}
