package com.dortaria.diffusion.api.internal.connection;

/**
 * The kind of client library or protocol a session uses, which decides the form of the messages
 * the server sends it.
 */
public enum ClientType {
    /**
     * A client of the Java client library, which includes other servers.
     */
    JAVA,

    /**
     * An MQTT client.
     */
    MQTT,

    /**
     * A client of the REST API.
     */
    REST,

    /**
     * Any other client.
     */
    OTHER
}
