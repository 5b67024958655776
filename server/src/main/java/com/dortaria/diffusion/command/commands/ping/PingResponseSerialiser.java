package com.dortaria.diffusion.command.commands.ping;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * The wire encoding of {@link PingResponse}, which has no content.
 */
@Immutable
@CommandSerialiser(spec = "ping-response", valueType = PingResponse.class)
public final class PingResponseSerialiser extends AbstractSerialiser<PingResponse> {

    @Override
    public void write(OutputStream out, PingResponse value) {
        // A ping has no content.
    }

    @Override
    protected PingResponse readUnchecked(InputStream in) {
        return PingResponse.PING_RESPONSE;
    }
}
