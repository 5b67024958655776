package com.dortaria.diffusion.command.commands.ping;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * The wire encoding of {@link PingRequest}, which has no content.
 */
@Immutable
@CommandSerialiser(spec = "ping-request", valueType = PingRequest.class)
public final class PingRequestSerialiser extends AbstractSerialiser<PingRequest> {

    @Override
    public void write(OutputStream out, PingRequest value) {
        // A ping has no content.
    }

    @Override
    protected PingRequest readUnchecked(InputStream in) {
        return PingRequest.PING_REQUEST;
    }
}
