package com.dortaria.diffusion.io.nio;

import java.net.InetAddress;
import java.nio.channels.SocketChannel;

/**
 * A listening socket's owner: it sets up each connection accepted.
 */
public interface NIOConnector {

    /**
     * Sets up an accepted connection. Called on the selector thread, so it must not block.
     *
     * @param channel the connection
     */
    void channelSetup(SocketChannel channel);

    /**
     * @param address an address
     * @return true if errors of connections from the address are not to be logged
     */
    boolean ignoresErrorsFrom(InetAddress address);
}
