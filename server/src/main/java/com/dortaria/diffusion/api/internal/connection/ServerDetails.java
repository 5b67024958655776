package com.dortaria.diffusion.api.internal.connection;

import java.net.SocketAddress;

import javax.net.ssl.SSLContext;

/**
 * Where and how a client connects to a server.
 */
public interface ServerDetails {

    /**
     * @return the host name or address of the server
     */
    String getHost();

    /**
     * @return the port of the server
     */
    int getPort();

    /**
     * @return true if the connection uses TLS
     */
    boolean isSecure();

    /**
     * @return the URL path of the server's endpoint
     */
    String getPath();

    /**
     * @return the TLS context for a secure connection, or null for the default
     */
    SSLContext getSSLContext();

    /**
     * @return the size of the socket input buffer in bytes
     */
    int getInputBufferSize();

    /**
     * @return the size of the socket output buffer in bytes
     */
    int getOutputBufferSize();

    /**
     * @return the local address to bind the socket to, or null for any
     */
    SocketAddress getLocalSocketAddress();

    /**
     * @return the time allowed to establish the connection, in milliseconds
     */
    int getConnectionTimeout();
}
