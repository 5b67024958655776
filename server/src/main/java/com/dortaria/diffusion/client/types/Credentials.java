package com.dortaria.diffusion.client.types;

/**
 * The credentials a session gives with its principal.
 */
public interface Credentials {

    /**
     * @return the type of the credentials
     */
    Type getType();

    /**
     * @return a copy of the credential bytes
     */
    byte[] toBytes();

    /**
     * Kinds of credentials.
     */
    enum Type {
        /** No credentials. */
        NONE,
        /** A password, in UTF-8. */
        PLAIN_PASSWORD,
        /** Bytes whose meaning is agreed between the client and the authentication handlers. */
        CUSTOM
    }

    /**
     * Makes credentials.
     */
    interface Factory {
    }
}
