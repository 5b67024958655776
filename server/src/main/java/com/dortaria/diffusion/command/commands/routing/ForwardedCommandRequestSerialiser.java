/*
 * Converts a forwarded command request to bytes and back: the service id, then the session
 * description, then the request's bytes. The session description is handled by an injected
 * SessionDescriptionSerialiser. The request is copied out of and back into IBytes as a
 * length-prefixed byte array.
 */
package com.dortaria.diffusion.command.commands.routing;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * The wire encoding of {@link ForwardedCommandRequest}.
 */
@Immutable
@CommandSerialiser(spec = "forwarded-command-request", valueType = ForwardedCommandRequest.class)
public final class ForwardedCommandRequestSerialiser extends AbstractSerialiser<ForwardedCommandRequest> {

    /**
     * Supplied by the constructor, so the session description's encoding is defined in one place.
     */
    private final SessionDescriptionSerialiser sessionDescriptionSerialiser;

    /**
     * Constructor.
     *
     * @param sessionDescriptionSerialiser the serialiser it delegates to
     */
    public ForwardedCommandRequestSerialiser(SessionDescriptionSerialiser sessionDescriptionSerialiser) {
        this.sessionDescriptionSerialiser = sessionDescriptionSerialiser;
    }

    @Override
    public void write(OutputStream out, ForwardedCommandRequest value) throws IOException {
        EncodedDataCodec.writeInt32(out, value.getServiceId());
        // Delegates the middle section. Its bytes must be fully consumed by the matching read for
        // the request bytes to line up.
        sessionDescriptionSerialiser.write(out, value.getSessionDescription());
        EncodedDataCodec.writeByteArray(out, value.getRequest().toByteArray());
    }

    @Override
    protected ForwardedCommandRequest readUnchecked(InputStream in) throws IOException {
        final int serviceId = EncodedDataCodec.readInt32(in);
        // Calls the delegate's read, not readUnchecked, as this class cannot reach that protected
        // method of another serialiser.
        final SessionDescription sessionDescription = sessionDescriptionSerialiser.read(in);
        final IBytes request = IBytes.toIBytes(EncodedDataCodec.readByteArray(in));
        return new ForwardedCommandRequest(serviceId, sessionDescription, request);
    }
}
