/*
 * Converts a CreateUpdateStreamRequest to and from a byte stream as path string, topic type byte
 * and update constraint; unlike the create-and-set request there is no value field. Nothing tags
 * the fields, so readUnchecked must read them in the order write emits them, and the constraint
 * part is left to the injected UpdateConstraintSerialiser.
 */
package com.dortaria.diffusion.topics.update.update.stream;

import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.client.topics.details.impl.TopicTypeCodes;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.constraints.UpdateConstraintSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * The wire encoding of {@link CreateUpdateStreamRequest}: path, topic type and constraint.
 */
@Immutable
@CommandSerialiser(spec = "create-update-stream-request", valueType = CreateUpdateStreamRequest.class)
public final class CreateUpdateStreamRequestSerialiser extends AbstractSerialiser<CreateUpdateStreamRequest> {

    private final UpdateConstraintSerialiser updateConstraintSerialiser;

    /**
     * Constructor.
     *
     * @param updateConstraintSerialiser the serialiser it delegates to
     */
    public CreateUpdateStreamRequestSerialiser(UpdateConstraintSerialiser updateConstraintSerialiser) {
        this.updateConstraintSerialiser = updateConstraintSerialiser;
    }

    @Override
    public void write(OutputStream out, CreateUpdateStreamRequest value) throws IOException {
        EncodedDataCodec.writeString(out, value.getPath());
        // The topic type is reduced to one byte by the TopicTypeCodes converter, and readUnchecked
        // uses the same converter to map it back.
        EncodedDataCodec.writeByte(out, TopicTypeCodes.TOPIC_TYPES.converter().toByte(value.getTopicType()));
        updateConstraintSerialiser.write(out, value.getConstraint());
    }

    @Override
    protected CreateUpdateStreamRequest readUnchecked(InputStream in) throws IOException {
        final String path = EncodedDataCodec.readString(in);
        final TopicType topicType = TopicTypeCodes.TOPIC_TYPES.converter().fromByte(EncodedDataCodec.readByte(in));
        // The constraint directly follows the topic type byte, so it is read last.
        return new CreateUpdateStreamRequest(path, topicType, updateConstraintSerialiser.read(in));
    }
}
