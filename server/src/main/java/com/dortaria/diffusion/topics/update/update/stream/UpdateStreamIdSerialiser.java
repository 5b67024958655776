package com.dortaria.diffusion.topics.update.update.stream;

import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link UpdateStreamId}: topic id, instance id, partition id and generation. Requests sent through an
 * update stream begin with the stream id, so this serialiser can also read the stream id from such a request.
 */
@Immutable
public final class UpdateStreamIdSerialiser extends AbstractSerialiser<UpdateStreamId> {

    @Override
    protected UpdateStreamId readUnchecked(InputStream in) throws IOException {
        final int topicId = EncodedDataCodec.readInt32(in);
        final int instanceId = EncodedDataCodec.readInt32(in);
        final int partitionId = EncodedDataCodec.readInt32(in);
        final int generationId = EncodedDataCodec.readInt32(in);
        return new UpdateStreamId(topicId, instanceId, partitionId, generationId);
    }

    @Override
    public void write(OutputStream out, UpdateStreamId value) throws IOException {
        EncodedDataCodec.writeInt32(out, value.getTopicId());
        EncodedDataCodec.writeInt32(out, value.getInstanceId());
        EncodedDataCodec.writeInt32(out, value.getPartitionId());
        EncodedDataCodec.writeInt32(out, value.getGenerationId());
    }
}
