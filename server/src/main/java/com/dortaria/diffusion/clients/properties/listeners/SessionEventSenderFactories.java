package com.dortaria.diffusion.clients.properties.listeners;

import com.dortaria.diffusion.comms.connection.ProtocolVersion;

/**
 * Chooses how session events are sent to a client, by its protocol version.
 */
@FunctionalInterface
public interface SessionEventSenderFactories {

    /**
     * Sends each event of a batch as a separate message, for clients that
     * cannot receive batches.
     */
    SessionEventSender.Factory PROTOCOL_7_SENDER_FACTORY = SessionEventSender.PROTOCOL_7_SENDER_FACTORY;

    /**
     * @param protocolVersion the client's protocol version
     * @return the sender factory for the client
     */
    SessionEventSender.Factory getFactory(ProtocolVersion protocolVersion);
}
