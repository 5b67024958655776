package com.dortaria.diffusion.messagechannel;

import com.dortaria.diffusion.http.InternalHTTPRequest;
import com.dortaria.diffusion.io.nio.NetworkChannel;
import com.dortaria.diffusion.io.nio.NonBlockingWritableNetworkChannel;
import com.dortaria.diffusion.message.MessageChannelListener;

/**
 * The listener of the message channel of a client session, which also hears of the polling
 * requests of HTTP connections.
 */
public interface ServerSessionMessageChannelListener extends MessageChannelListener {

    /**
     * The input of an HTTP request ended before the request was complete.
     *
     * @param channel the network channel
     */
    void httpReadEOF(NetworkChannel channel);

    /**
     * A new poll request arrived on an HTTP connection: responses are written to it.
     *
     * @param channel the network channel of the request
     * @param request the request
     */
    void setLastPollRequest(NonBlockingWritableNetworkChannel channel, InternalHTTPRequest request);
}
