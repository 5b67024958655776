/*
 * Encodes a filter-based subscription request as three strings: the session filter and the
 * selector expression from SessionFilterAndTopicSelector, then the scope. readUnchecked reads the
 * strings back in the same order and builds a new request.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * The wire encoding of {@link SubscriptionByFilterRequest}.
 */
@Immutable
@CommandSerialiser(spec = "subscription-by-filter-request", valueType = SubscriptionByFilterRequest.class)
public final class SubscriptionByFilterRequestSerialiser extends AbstractSerialiser<SubscriptionByFilterRequest> {

    @Override
    public void write(OutputStream out, SubscriptionByFilterRequest value) throws IOException {
        EncodedDataCodec.writeString(out, value.getSessionFilter());
        EncodedDataCodec.writeString(out, value.getSelectorExpression());
        EncodedDataCodec.writeString(out, value.getScope());
    }

    @Override
    protected SubscriptionByFilterRequest readUnchecked(InputStream in) throws IOException {
        final String sessionFilter = EncodedDataCodec.readString(in);
        final String selectorExpression = EncodedDataCodec.readString(in);
        // All three fields are plain strings, so a change of order in write would not fail here
        // but would silently swap values. Both methods must keep the same sequence.
        final String scope = EncodedDataCodec.readString(in);
        return new SubscriptionByFilterRequest(sessionFilter, selectorExpression, scope);
    }
}
