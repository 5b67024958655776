package com.dortaria.diffusion.messagechannel;

import com.dortaria.diffusion.comms.connection.ConnectionInfo;
import com.dortaria.diffusion.message.MessageChannel;
import com.dortaria.diffusion.message.MessageChannelListener;

/**
 * Creates the message channel of a connection once the session that owns it is known.
 *
 * @param <L> the type of listener the channel takes
 */
@FunctionalInterface
public interface MessageChannelFactory<L extends MessageChannelListener> {

    /**
     * Creates a channel.
     *
     * @param connectionInfo details of the connection
     * @param multiplexerClient the multiplexer client that feeds the channel
     * @param listener the listener for the channel's events
     * @param maximumMessageSize the largest message accepted from the other end
     * @return the channel
     */
    MessageChannel create(
        ConnectionInfo connectionInfo,
        MessageChannelMultiplexerClient multiplexerClient,
        L listener,
        int maximumMessageSize);
}
