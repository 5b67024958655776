package com.dortaria.diffusion.api.internal.connection;

import com.dortaria.diffusion.client.session.SessionAttributes;

import java.net.SocketAddress;

import javax.net.ssl.SSLContext;

/**
 * Implementation of {@link ServerDetails}. The endpoint is fixed at construction; the socket
 * options can be changed before the details are used to connect.
 */
public final class ServerDetailsImpl implements ServerDetails {

    /**
     * The socket buffer size used unless set.
     */
    static final int DEFAULT_BUFFER_SIZE = 128 * 1024;

    /**
     * The connection timeout used unless set, in milliseconds.
     */
    static final int DEFAULT_CONNECTION_TIMEOUT = 10000;

    private final SessionAttributes.Transport transport;

    private final String host;

    private final int port;

    private final boolean secure;

    private final String path;

    private volatile SSLContext sslContext;

    private volatile int inputBufferSize = DEFAULT_BUFFER_SIZE;

    private volatile int outputBufferSize = DEFAULT_BUFFER_SIZE;

    private volatile SocketAddress localSocketAddress;

    private volatile int connectionTimeout = DEFAULT_CONNECTION_TIMEOUT;

    /**
     * Constructor.
     *
     * @param transport the transport
     * @param host the host name or address of the server
     * @param port the port of the server
     * @param secure whether the connection uses TLS
     * @param path the URL path of the server's endpoint
     */
    public ServerDetailsImpl(
        SessionAttributes.Transport transport,
        String host,
        int port,
        boolean secure,
        String path) {
        this.transport = transport;
        this.host = host;
        this.port = port;
        this.secure = secure;
        this.path = path;
    }

    @Override
    public String getHost() {
        return host;
    }

    @Override
    public int getPort() {
        return port;
    }

    @Override
    public boolean isSecure() {
        return secure;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public SSLContext getSSLContext() {
        return sslContext;
    }

    /**
     * @param sslContext the TLS context for a secure connection, or null for the default
     */
    public void setSSLContext(SSLContext sslContext) {
        this.sslContext = sslContext;
    }

    @Override
    public int getInputBufferSize() {
        return inputBufferSize;
    }

    /**
     * @param inputBufferSize the size of the socket input buffer in bytes
     */
    public void setInputBufferSize(int inputBufferSize) {
        this.inputBufferSize = inputBufferSize;
    }

    @Override
    public int getOutputBufferSize() {
        return outputBufferSize;
    }

    /**
     * @param outputBufferSize the size of the socket output buffer in bytes
     */
    public void setOutputBufferSize(int outputBufferSize) {
        this.outputBufferSize = outputBufferSize;
    }

    @Override
    public SocketAddress getLocalSocketAddress() {
        return localSocketAddress;
    }

    /**
     * @param localSocketAddress the local address to bind the socket to, or null for any
     */
    public void setLocalSocketAddress(SocketAddress localSocketAddress) {
        this.localSocketAddress = localSocketAddress;
    }

    @Override
    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    /**
     * @param connectionTimeout the time allowed to establish the connection, in milliseconds
     */
    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    @Override
    public String toString() {
        return (secure ? "secure " : "") + transport + " " + host + ':' + port + path;
    }
}
