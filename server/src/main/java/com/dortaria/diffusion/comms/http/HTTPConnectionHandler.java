package com.dortaria.diffusion.comms.http;

import com.dortaria.diffusion.comms.connector.Connector;
import com.dortaria.diffusion.comms.connector.ErrorListenerSupport;
import com.dortaria.diffusion.io.nio.ReadChannelHandler;

/**
 * The handler for an HTTP request from a client.
 *
 */
public interface HTTPConnectionHandler extends
    HTTPConnectionContext, ReadChannelHandler, ErrorListenerSupport {

    /**
     * @return the connector that received this connection.
     */
    Connector getConnector();

    /**
     * Set a client that will be associated with this connection handler,
     * once one has been allocated. Set the new {@code
     * inboundThreadAffinityKey}.
     *
     * @param client the client that this connection is/will be associated with
     * @param newKey the desired inboundThreadAffinityKey
     * @return true if {@code newKey} was different to the current value
     */
    boolean setClientForPollingConnection(
            HTTPConnectionSession client,
            Object newKey);
}
