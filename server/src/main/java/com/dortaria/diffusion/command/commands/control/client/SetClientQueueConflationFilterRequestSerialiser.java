/*
 * Encodes a queue conflation filter request as the filter string followed by the conflate flag,
 * and decodes it by reading the same two fields in the same order. The serialiser holds no state.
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
 * The wire encoding of {@link SetClientQueueConflationFilterRequest}.
 */
@Immutable
@CommandSerialiser(spec = "set-client-queue-conflation-filter-request", valueType = SetClientQueueConflationFilterRequest.class)
public final class SetClientQueueConflationFilterRequestSerialiser extends AbstractSerialiser<SetClientQueueConflationFilterRequest> {

    @Override
    public void write(OutputStream out, SetClientQueueConflationFilterRequest value) throws IOException {
        EncodedDataCodec.writeString(out, value.getFilter());
        EncodedDataCodec.writeBoolean(out, value.getConflate());
    }

    @Override
    protected SetClientQueueConflationFilterRequest readUnchecked(InputStream in) throws IOException {
        // The filter must be read before the flag because write emits it first; reading them the
        // other way round would misalign the stream.
        final String filter = EncodedDataCodec.readString(in);
        final boolean conflate = EncodedDataCodec.readBoolean(in);
        return new SetClientQueueConflationFilterRequest(filter, conflate);
    }
}
