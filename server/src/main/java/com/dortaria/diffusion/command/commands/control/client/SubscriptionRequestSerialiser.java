/*
 * Encodes a per-session subscription request as the session id, then the selector expression and
 * the scope as strings. The session id is written by the serialiser supplied at construction.
 * Decoding reads the same fields in the same order.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.session.impl.SessionIdSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * The wire encoding of {@link SubscriptionRequest}.
 */
@Immutable
@CommandSerialiser(spec = "subscription-request", valueType = SubscriptionRequest.class)
public final class SubscriptionRequestSerialiser extends AbstractSerialiser<SubscriptionRequest> {

    /**
     * Used for the first field in both directions.
     */
    private final SessionIdSerialiser sessionIdSerialiser;

    /**
     * Constructor.
     *
     * @param sessionIdSerialiser the serialiser it delegates to
     */
    public SubscriptionRequestSerialiser(SessionIdSerialiser sessionIdSerialiser) {
        this.sessionIdSerialiser = sessionIdSerialiser;
    }

    @Override
    public void write(OutputStream out, SubscriptionRequest value) throws IOException {
        sessionIdSerialiser.write(out, value.getSessionId());
        EncodedDataCodec.writeString(out, value.getSelectorExpression());
        EncodedDataCodec.writeString(out, value.getScope());
    }

    @Override
    protected SubscriptionRequest readUnchecked(InputStream in) throws IOException {
        final InternalSessionId sessionId = sessionIdSerialiser.read(in);
        final String selectorExpression = EncodedDataCodec.readString(in);
        final String scope = EncodedDataCodec.readString(in);
        // The unqualified name resolves to the SubscriptionRequest of this package. That class
        // adds the scope to its superclass of the same name in the subscription package, so the
        // decoded value carries all three fields.
        return new SubscriptionRequest(sessionId, selectorExpression, scope);
    }
}
