/*
 * Converts a SetTopicRequest to and from a byte stream in the order path string, topic type byte,
 * value bytes, update constraint. No tags are written, so readUnchecked must read the fields in
 * the same order write emits them, and the constraint part is left to the injected
 * UpdateConstraintSerialiser.
 */
package com.dortaria.diffusion.topics.update.conditional;

import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.client.topics.details.impl.TopicTypeCodes;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.constraints.UpdateConstraintSerialiser;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * The wire encoding of {@link SetTopicRequest}.
 */
@Immutable
@CommandSerialiser(spec = "set-topic-request", valueType = SetTopicRequest.class)
public final class SetTopicRequestSerialiser extends AbstractSerialiser<SetTopicRequest> {

    private final UpdateConstraintSerialiser updateConstraintSerialiser;

    /**
     * Constructor.
     *
     * @param updateConstraintSerialiser the serialiser it delegates to
     */
    public SetTopicRequestSerialiser(UpdateConstraintSerialiser updateConstraintSerialiser) {
        this.updateConstraintSerialiser = updateConstraintSerialiser;
    }

    @Override
    public void write(OutputStream out, SetTopicRequest value) throws IOException {
        EncodedDataCodec.writeString(out, value.getPath());
        // The topic type travels as one byte taken from the TopicTypeCodes converter, and
        // readUnchecked maps it back through the same converter, so both directions share one
        // mapping.
        EncodedDataCodec.writeByte(out, TopicTypeCodes.TOPIC_TYPES.converter().toByte(value.getTopicType()));
        // The IBytes value is flattened with toByteArray for writeByteArray; readUnchecked
        // rebuilds it with readByteArray and IBytes.toIBytes.
        EncodedDataCodec.writeByteArray(out, value.getValue().toByteArray());
        updateConstraintSerialiser.write(out, value.getConstraint());
    }

    @Override
    protected SetTopicRequest readUnchecked(InputStream in) throws IOException {
        final String path = EncodedDataCodec.readString(in);
        final TopicType topicType = TopicTypeCodes.TOPIC_TYPES.converter().fromByte(EncodedDataCodec.readByte(in));
        final IBytes value = IBytes.toIBytes(EncodedDataCodec.readByteArray(in));
        return new SetTopicRequest(path, topicType, value, updateConstraintSerialiser.read(in));
    }
}
