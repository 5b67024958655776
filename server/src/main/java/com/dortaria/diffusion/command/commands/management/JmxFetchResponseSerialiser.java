/*
 * Converts a JMX fetch response to bytes and back as two maps keyed by server name: first the
 * values, then the errors. write passes each map to EncodedDataCodec.writeMap with a string key
 * writer and an entry writer. readUnchecked expects each map to begin with a 32-bit count and
 * loops that many times. Both sides must keep the two sections in the same order.
 */
package com.dortaria.diffusion.command.commands.management;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * The wire encoding of {@link JmxFetchResponse}: the servers' values, each the server and the
 * encoded values, then the failures, each the server and the reason's code and description.
 */
@Immutable
@CommandSerialiser(spec = "jmx-fetch-response", valueType = JmxFetchResponse.class)
public final class JmxFetchResponseSerialiser extends AbstractSerialiser<JmxFetchResponse> {

    @Override
    public void write(OutputStream out, JmxFetchResponse value) throws IOException {
        EncodedDataCodec.writeMap(out, EncodedDataCodec::writeString,
            (o, v) -> EncodedDataCodec.writeByteArray(o, v.toByteArray()), value.getValues());
        // Each error entry is the reason code and then the description, the order readUnchecked
        // reads them back in.
        EncodedDataCodec.writeMap(out, EncodedDataCodec::writeString, (o, r) -> {
            EncodedDataCodec.writeInt32(o, r.getReasonCode());
            EncodedDataCodec.writeString(o, r.getDescription());
        }, value.getErrors());
    }

    @Override
    protected JmxFetchResponse readUnchecked(InputStream in) throws IOException {
        final JmxFetchResponse result = new JmxFetchResponse();
        // A count of zero or less skips the loop, so an empty map adds nothing to the result.
        for (int i = EncodedDataCodec.readInt32(in); i > 0; --i) {
            final String server = EncodedDataCodec.readString(in);
            result.put(server, IBytes.toIBytes(EncodedDataCodec.readByteArray(in)));
        }
        for (int i = EncodedDataCodec.readInt32(in); i > 0; --i) {
            final String server = EncodedDataCodec.readString(in);
            // The code is read into a local before the description, so the two fields come off the
            // stream in the order write put them.
            final int code = EncodedDataCodec.readInt32(in);
            result.put(server, new ErrorReason(code, EncodedDataCodec.readString(in)));
        }
        return result;
    }
}
