/*
 * Encodes a secondary acceptor registration as two strings, the server name followed by the
 * request ID. It reads them back in the same order.
 */
package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * The wire encoding of {@link SecondaryAcceptorRegistration}: server name and request ID.
 */
@Immutable
@CommandSerialiser(spec = "secondary-acceptor-registration", valueType = SecondaryAcceptorRegistration.class)
public final class SecondaryAcceptorRegistrationSerialiser extends AbstractSerialiser<SecondaryAcceptorRegistration> {

    @Override
    public void write(OutputStream out, SecondaryAcceptorRegistration value) throws IOException {
        // The server name must come first, because readUnchecked decodes the first string as the
        // server name.
        EncodedDataCodec.writeString(out, value.getServerName());
        EncodedDataCodec.writeString(out, value.getRequestId());
    }

    @Override
    protected SecondaryAcceptorRegistration readUnchecked(InputStream in) throws IOException {
        // Reading the server name into a local first ensures it is taken before the request ID,
        // matching the order that write uses.
        final String serverName = EncodedDataCodec.readString(in);
        return new SecondaryAcceptorRegistration(serverName, EncodedDataCodec.readString(in));
    }
}
