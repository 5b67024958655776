package com.dortaria.diffusion.command.commands.ping;

import net.jcip.annotations.Immutable;

/**
 * The answer to a {@link PingRequest}. It has no content.
 */
@Immutable
public final class PingResponse {

    /**
     * The only instance.
     */
    public static final PingResponse PING_RESPONSE = new PingResponse();

    private PingResponse() {
    }

    @Override
    public String toString() {
        return "PingResponse";
    }
}
