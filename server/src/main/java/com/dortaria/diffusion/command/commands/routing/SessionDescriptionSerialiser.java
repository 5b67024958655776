/*
 * Converts a session description to and from a fixed sequence of fields: principal, assigned
 * roles, connection type byte, protocol version byte and session id. write and readUnchecked must
 * walk the fields in the same order. Any change to one method must be made to the other, or every
 * later field will be read from the wrong bytes. The session id is encoded by the injected
 * SessionIdSerialiser rather than by EncodedDataCodec.
 */
package com.dortaria.diffusion.command.commands.routing;

import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.collections.ImmutableSet;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.session.impl.SessionIdSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * The serialiser for a {@link SessionDescription}.
 *
 */
@Immutable
@CommandSerialiser(
    spec = "session-description",
    valueType = SessionDescription.class)
public final class SessionDescriptionSerialiser
    extends AbstractSerialiser<SessionDescription> {

    /**
     * Encodes and decodes the final field, the session id, on behalf of this serialiser.
     */
    private final SessionIdSerialiser sessionIdSerialiser;

    /**
     * C'tor.
     *
     * @param sessionIdSerialiser -
     */
    public SessionDescriptionSerialiser(final SessionIdSerialiser sessionIdSerialiser) {
        this.sessionIdSerialiser = sessionIdSerialiser;
    }

    @Override
    public void write(OutputStream out, SessionDescription value) throws IOException {
        // Field order here is the wire order that readUnchecked expects: principal, roles,
        // connection type, protocol version, session id.
        EncodedDataCodec.writeString(out, value.getPrincipal());
        EncodedDataCodec.writeCollection(out, EncodedDataCodec::writeString, value.getAssignedRoles());
        // The connection type becomes a single byte through TYPE_CONVERTER; readUnchecked turns it
        // back with fromByte on the same converter, so the two mappings must agree.
        EncodedDataCodec.writeByte(out, InternalConnectionType.TYPE_CONVERTER.toByte(value.getConnectionType()));
        EncodedDataCodec.writeByte(out, value.getProtocolVersion().asByte());
        sessionIdSerialiser.write(out, value.getSessionId());
    }

    /**
     * The return type narrows to SessionDescriptionImpl, the concrete class built from the decoded
     * fields.
     */
    @Override protected SessionDescriptionImpl readUnchecked(InputStream in) throws IOException {
        final String principal = EncodedDataCodec.readString(in);
        // Roles are written as a collection but read back as a list, which is then wrapped with
        // ImmutableSet.from when the description is built.
        final List<String> roles = EncodedDataCodec.readList(in, EncodedDataCodec::readString);
        final InternalConnectionType clientType =
            InternalConnectionType.TYPE_CONVERTER.fromByte(EncodedDataCodec.readByte(in));
        final ProtocolVersion protocolVersion = ProtocolVersion.fromByte(EncodedDataCodec.readByte(in));
        // The session id is read last, matching its position as the last field written.
        final InternalSessionId sessionId = sessionIdSerialiser.readUnchecked(in);
        return new SessionDescriptionImpl(
                principal,
                ImmutableSet.from(roles),
                clientType,
                protocolVersion,
                sessionId);
    }
}
