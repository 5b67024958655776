package com.dortaria.diffusion.clients.properties.listeners;

import com.dortaria.diffusion.comms.connection.ProtocolVersion;

import net.jcip.annotations.Immutable;

/**
 * Sends event batches to clients that can receive them, and single events to
 * older clients.
 */
@Immutable
public final class SessionEventSenderFactoriesImpl implements SessionEventSenderFactories {

    @Override
    public SessionEventSender.Factory getFactory(ProtocolVersion protocolVersion) {
        return protocolVersion.isEarlierThan(ProtocolVersion.PROTOCOL_10_VERSION) ?
            PROTOCOL_7_SENDER_FACTORY :
            SessionEventSender.DIRECT_SENDER_FACTORY;
    }
}
