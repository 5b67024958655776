package com.dortaria.diffusion.io.nio;

import com.dortaria.diffusion.io.ByteSink;

import java.net.InetSocketAddress;

/**
 * A network connection that can be written to.
 */
public interface WritableNetworkChannel extends ByteSink {

    /**
     * @return the address of the other end
     */
    InetSocketAddress getRemoteAddress();

    /**
     * @return the address of this end
     */
    InetSocketAddress getLocalAddress();

    /**
     * @return true if the connection is open
     */
    boolean isOpen();

    /**
     * Closes the connection. Does nothing if it is closed.
     */
    void close();
}
