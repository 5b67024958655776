/*
 * Writes and reads the server's reply to a connection request. The first two bytes are always the
 * protocol version and the response code. The session fields follow when the written response has
 * a session id. On read they are expected for OK, RECONNECTED and RECONNECTED_WITH_MESSAGE_LOSS
 * only. The stream stays aligned only while exactly those codes carry a session id.
 */
package com.dortaria.diffusion.comms.connection.server.response;

import com.dortaria.diffusion.clients.token.impl.SessionTokenImpl;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.comms.connection.response.ConnectionResponse;
import com.dortaria.diffusion.comms.connection.response.ResponseCode;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.session.impl.SessionIdImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link ConnectionResponse}: the protocol version and the response code, a byte
 * each; for a connected or reconnected session then the session id (two int64s), the token, the ping period and
 * the maximum message size.
 */
@Immutable
public final class ConnectionResponseSerialiser extends AbstractSerialiser<ConnectionResponse> {

    @Override
    public void write(OutputStream out, ConnectionResponse value) throws IOException {
        EncodedDataCodec.writeByte(out, value.getProtocolVersion().asByte());
        EncodedDataCodec.writeByte(out, value.getCode().asByte());
        // Without a session id the encoding is just the two header bytes.
        if (value.getSessionId() != null) {
            EncodedDataCodec.writeInt64(out, value.getSessionId().getServerInstance());
            EncodedDataCodec.writeInt64(out, value.getSessionId().getValue());
            EncodedDataCodec.writeByteArray(out, value.getSessionToken().getBytes());
            EncodedDataCodec.writeInt64(out, value.getSystemPingPeriod());
            EncodedDataCodec.writeInt32(out, value.getMaximumMessageSize());
        }
    }

    @Override
    protected ConnectionResponse readUnchecked(InputStream in) throws IOException {
        final ProtocolVersion version = ProtocolVersion.fromByte(EncodedDataCodec.readByte(in));
        final ResponseCode code = ResponseCode.fromByte(EncodedDataCodec.readByte(in));
        // Failure codes, DOWNGRADE and REVERSE_CONNECTION_ACCEPTED stop after the header. Every
        // other code is a successful connection or reconnection and must be followed by the
        // session fields.
        if (!code.isSuccess() || code == ResponseCode.REVERSE_CONNECTION_ACCEPTED || code == ResponseCode.DOWNGRADE) {
            return ConnectionResponse.createResponse(version, code);
        }
        final long serverInstance = EncodedDataCodec.readInt64(in);
        // The server instance is read into a local first, so the two int64s are consumed in the
        // order that write produced them.
        final InternalSessionId sessionId = new SessionIdImpl(serverInstance, EncodedDataCodec.readInt64(in));
        final byte[] token = EncodedDataCodec.readByteArray(in);
        final long pingPeriod = EncodedDataCodec.readInt64(in);
        // Java evaluates arguments left to right, so the int32 maximum message size is read last,
        // after the ping period, as write puts it.
        return ConnectionResponse.createReconnectionResponse(
            code, version, sessionId, new SessionTokenImpl(token), pingPeriod, EncodedDataCodec.readInt32(in));
    }

}
