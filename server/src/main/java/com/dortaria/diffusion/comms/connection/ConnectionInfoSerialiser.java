/*
 * Writes a ConnectionInfo as three single bytes and a 32-bit integer, and reads it back in the
 * same order. The two methods must change together, since the reader has no markers and relies
 * only on position.
 */
package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link ConnectionInfo}: connection type, capabilities and protocol version as a
 * byte each, then the reconnection timeout.
 */
@Immutable
public final class ConnectionInfoSerialiser extends AbstractSerialiser<ConnectionInfo> {

    @Override
    public void write(OutputStream out, ConnectionInfo value) throws IOException {
        // A reader expects exactly this order, so reordering or adding a field here breaks every
        // stored value.
        EncodedDataCodec.writeByte(out, InternalConnectionType.TYPE_CONVERTER.toByte(value.getConnectionType()));
        EncodedDataCodec.writeByte(out, value.getCapabilities().asByte());
        EncodedDataCodec.writeByte(out, value.getProtocolVersion().asByte());
        EncodedDataCodec.writeInt32(out, value.getClientProposedReconnectTime());
    }

    @Override
    protected ConnectionInfo readUnchecked(InputStream in) throws IOException {
        final InternalConnectionType type = InternalConnectionType.TYPE_CONVERTER.fromByte(EncodedDataCodec.readByte(in));
        final ConnectionCapabilities capabilities = ConnectionCapabilities.fromByte(EncodedDataCodec.readByte(in));
        // Out-of-range bytes never fail here: fromByte turns 5 into UNKNOWN_EARLY_VERSION and 40
        // into UNKNOWN_LATER_VERSION.
        final ProtocolVersion version = ProtocolVersion.fromByte(EncodedDataCodec.readByte(in));
        // The int32 is read after the three bytes because the locals above fix their order.
        return new ConnectionInfo(type, capabilities, version, EncodedDataCodec.readInt32(in));
    }
}
