package com.dortaria.diffusion.command.commands.ping;

import net.jcip.annotations.Immutable;

/**
 * A ping: asks the peer to answer, to show that the connection works. It has no content.
 */
@Immutable
public final class PingRequest {

    /**
     * The only instance.
     */
    public static final PingRequest PING_REQUEST = new PingRequest();

    private PingRequest() {
    }

    @Override
    public String toString() {
        return "PingRequest";
    }
}
