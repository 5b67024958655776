/*
 * Converts an owned topic removal result to bytes and back as two 32-bit ints: the partitions,
 * then the removals.
 */
package com.dortaria.diffusion.command.commands.routing;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * The wire encoding of {@link OwnedTopicRemovalServiceResult}: the partitions, then the
 * removals.
 */
@Immutable
@CommandSerialiser(spec = "owned-topic-removal-service-result", valueType = OwnedTopicRemovalServiceResult.class)
public final class OwnedTopicRemovalServiceResultSerialiser extends AbstractSerialiser<OwnedTopicRemovalServiceResult> {

    @Override
    public void write(OutputStream out, OwnedTopicRemovalServiceResult value) throws IOException {
        EncodedDataCodec.writeInt32(out, value.getPartitions());
        EncodedDataCodec.writeInt32(out, value.getRemovals());
    }

    @Override
    protected OwnedTopicRemovalServiceResult readUnchecked(InputStream in) throws IOException {
        // Java evaluates arguments left to right. The first readInt32 gives the partitions and the
        // second the removals, matching write and the constructor.
        return new OwnedTopicRemovalServiceResult(EncodedDataCodec.readInt32(in), EncodedDataCodec.readInt32(in));
    }
}
