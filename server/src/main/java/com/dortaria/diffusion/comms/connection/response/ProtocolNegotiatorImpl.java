package com.dortaria.diffusion.comms.connection.response;

import com.dortaria.diffusion.comms.connection.ProtocolVersion;

import net.jcip.annotations.Immutable;

/**
 * Uses the version the client asked for, or the current version if the client asked for a later
 * one.
 */
@Immutable
public final class ProtocolNegotiatorImpl implements ProtocolNegotiator {

    @Override
    public ProtocolVersion calculateProtocol(ProtocolVersion requested) {
        return requested.isLaterThan(ProtocolVersion.CURRENT_VERSION) ? ProtocolVersion.CURRENT_VERSION : requested;
    }
}
