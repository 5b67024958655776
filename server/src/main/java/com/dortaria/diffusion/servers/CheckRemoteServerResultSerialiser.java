/*
 * Encodes a check result as one byte for its connection state followed by the failure message, and
 * decodes them into a CheckRemoteServerResultImpl.
 */
package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.client.features.control.RemoteServers.CheckRemoteServerResult;
import com.dortaria.diffusion.client.features.control.RemoteServers.CheckRemoteServerResult.ConnectionState;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * The wire encoding of {@link CheckRemoteServerResult}: the connection state and the failure
 * message.
 */
@Immutable
@CommandSerialiser(spec = "check-remote-server-result", valueType = CheckRemoteServerResult.class)
public final class CheckRemoteServerResultSerialiser extends AbstractSerialiser<CheckRemoteServerResult> {

    @Override
    public void write(OutputStream out, CheckRemoteServerResult value) throws IOException {
        // The state is sent as its enum ordinal cast to a byte, so the declared order of the
        // ConnectionState constants is part of the wire format. Reordering or inserting constants
        // changes what a given byte means.
        EncodedDataCodec.writeByte(out, (byte) value.getConnectionState().ordinal());
        EncodedDataCodec.writeString(out, value.getFailureMessage());
    }

    @Override
    protected CheckRemoteServerResult readUnchecked(InputStream in) throws IOException {
        // The byte indexes values() directly, the inverse of the ordinal written above. The
        // message is read second to match write.
        final ConnectionState state = ConnectionState.values()[EncodedDataCodec.readByte(in)];
        return new CheckRemoteServerResultImpl(state, EncodedDataCodec.readString(in));
    }
}
