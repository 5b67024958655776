/*
 * Encodes an MQTT session notification as the session ID followed by two strings, the client ID
 * and then the principal. The session ID part is delegated to the injected SessionIdSerialiser, so
 * it has the same two-int64 layout used elsewhere. Reading mirrors writing field by field.
 */
package com.dortaria.diffusion.session.mqtt;

import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.session.impl.SessionIdSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link MQTTSessionNotification}: the session id, the client id, the principal.
 */
@Immutable
public final class MQTTSessionNotificationSerialiser extends AbstractSerialiser<MQTTSessionNotification> {

    private final SessionIdSerialiser theSessionIdSerialiser;

    /**
     * Constructor.
     *
     * @param sessionIdSerialiser the session id serialiser
     */
    public MQTTSessionNotificationSerialiser(SessionIdSerialiser sessionIdSerialiser) {
        theSessionIdSerialiser = sessionIdSerialiser;
    }

    @Override
    public void write(OutputStream out, MQTTSessionNotification value) throws IOException {
        // The session ID is written first through the delegate, so readUnchecked must decode it
        // with the same serialiser before either string.
        theSessionIdSerialiser.write(out, value.getSessionId());
        EncodedDataCodec.writeString(out, value.getClientId());
        EncodedDataCodec.writeString(out, value.getPrincipal());
    }

    @Override
    protected MQTTSessionNotification readUnchecked(InputStream in) throws IOException {
        final InternalSessionId sessionId = theSessionIdSerialiser.read(in);
        // The client ID is the first of the two strings, and the principal is the second.
        final String clientId = EncodedDataCodec.readString(in);
        return new MQTTSessionNotification(sessionId, clientId, EncodedDataCodec.readString(in));
    }
}
