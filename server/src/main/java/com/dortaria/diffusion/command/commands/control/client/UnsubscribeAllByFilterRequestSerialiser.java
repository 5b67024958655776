/*
 * Encodes a request to unsubscribe filtered sessions as two strings, the session filter then the
 * selector expression, and reads them back in that order. Unlike the filter-based subscription
 * request there is no scope field, so this encoding has one string fewer.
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
 * The wire encoding of {@link UnsubscribeAllByFilterRequest}.
 */
@Immutable
@CommandSerialiser(spec = "unsubscribe-all-by-filter-request", valueType = UnsubscribeAllByFilterRequest.class)
public final class UnsubscribeAllByFilterRequestSerialiser extends AbstractSerialiser<UnsubscribeAllByFilterRequest> {

    @Override
    public void write(OutputStream out, UnsubscribeAllByFilterRequest value) throws IOException {
        EncodedDataCodec.writeString(out, value.getSessionFilter());
        EncodedDataCodec.writeString(out, value.getSelectorExpression());
    }

    @Override
    protected UnsubscribeAllByFilterRequest readUnchecked(InputStream in) throws IOException {
        final String sessionFilter = EncodedDataCodec.readString(in);
        // Both fields are strings, so the read order alone decides which value becomes the filter
        // and which becomes the selector.
        final String selectorExpression = EncodedDataCodec.readString(in);
        return new UnsubscribeAllByFilterRequest(sessionFilter, selectorExpression);
    }
}
