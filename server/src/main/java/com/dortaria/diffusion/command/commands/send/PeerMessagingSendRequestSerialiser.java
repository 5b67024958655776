/*
 * Encodes a request forwarded between cluster peers as three parts in order: the originating
 * session's id, a string map of properties, and the wrapped MessagingSendRequest. Each part is
 * delegated: the id to SessionIdSerialiser, the map to EncodedDataCodec, and the inner request to
 * MessagingSendRequestSerialiser, which writes the path, the data type's name and the request
 * bytes.
 */
package com.dortaria.diffusion.command.commands.send;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.session.impl.SessionIdSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * The wire encoding of {@link PeerMessagingSendRequest}.
 */
@Immutable
@CommandSerialiser(spec = "peer-messaging-send-request", valueType = PeerMessagingSendRequest.class)
public final class PeerMessagingSendRequestSerialiser extends AbstractSerialiser<PeerMessagingSendRequest> {

    private final SessionIdSerialiser sessionIdSerialiser;
    private final MessagingSendRequestSerialiser messagingSendRequestSerialiser;

    /**
     * Constructor.
     *
     * @param sessionIdSerialiser the serialiser it delegates to
     * @param messagingSendRequestSerialiser the serialiser it delegates to
     */
    public PeerMessagingSendRequestSerialiser(SessionIdSerialiser sessionIdSerialiser, MessagingSendRequestSerialiser messagingSendRequestSerialiser) {
        this.sessionIdSerialiser = sessionIdSerialiser;
        this.messagingSendRequestSerialiser = messagingSendRequestSerialiser;
    }

    @Override
    public void write(OutputStream out, PeerMessagingSendRequest value) throws IOException {
        sessionIdSerialiser.write(out, value.getOrigin());
        EncodedDataCodec.writeStringMap(out, value.getProperties());
        // The inner request is written last and carries its data type by name; on read, a name
        // outside the five types registered in MessagingSendRequestSerialiser makes decoding fail
        // with an IOException.
        messagingSendRequestSerialiser.write(out, value.getRequest());
    }

    @Override
    protected PeerMessagingSendRequest readUnchecked(InputStream in) throws IOException {
        final InternalSessionId origin = sessionIdSerialiser.read(in);
        // The properties map must be consumed between the origin and the inner request, matching
        // the order in write.
        final Map<String, String> properties = EncodedDataCodec.readStringMap(in);
        final MessagingSendRequest request = messagingSendRequestSerialiser.read(in);
        return new PeerMessagingSendRequest(origin, properties, request);
    }
}
