/*
 * Converts a CreateUpdateStreamAndSetRequest to and from a byte stream with the same layout as the
 * conditional set request: path string, topic type byte, value bytes, then the update constraint.
 * Fields carry no tags, so write and readUnchecked must keep this order in step, and the
 * constraint encoding is left to the injected UpdateConstraintSerialiser.
 */
package com.dortaria.diffusion.topics.update.update.stream;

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
 * The wire encoding of {@link CreateUpdateStreamAndSetRequest}: path, topic type, value and
 * constraint.
 */
@Immutable
@CommandSerialiser(spec = "create-update-stream-and-set-request", valueType = CreateUpdateStreamAndSetRequest.class)
public final class CreateUpdateStreamAndSetRequestSerialiser extends AbstractSerialiser<CreateUpdateStreamAndSetRequest> {

    private final UpdateConstraintSerialiser updateConstraintSerialiser;

    /**
     * Constructor.
     *
     * @param updateConstraintSerialiser the serialiser it delegates to
     */
    public CreateUpdateStreamAndSetRequestSerialiser(UpdateConstraintSerialiser updateConstraintSerialiser) {
        this.updateConstraintSerialiser = updateConstraintSerialiser;
    }

    @Override
    public void write(OutputStream out, CreateUpdateStreamAndSetRequest value) throws IOException {
        EncodedDataCodec.writeString(out, value.getPath());
        // One byte carries the topic type, coded by the TopicTypeCodes converter; readUnchecked
        // decodes it with the same converter's fromByte.
        EncodedDataCodec.writeByte(out, TopicTypeCodes.TOPIC_TYPES.converter().toByte(value.getTopicType()));
        // The value is flattened from IBytes to a plain array before writing and wrapped back with
        // IBytes.toIBytes when read.
        EncodedDataCodec.writeByteArray(out, value.getValue().toByteArray());
        updateConstraintSerialiser.write(out, value.getConstraint());
    }

    @Override
    protected CreateUpdateStreamAndSetRequest readUnchecked(InputStream in) throws IOException {
        final String path = EncodedDataCodec.readString(in);
        final TopicType topicType = TopicTypeCodes.TOPIC_TYPES.converter().fromByte(EncodedDataCodec.readByte(in));
        final IBytes value = IBytes.toIBytes(EncodedDataCodec.readByteArray(in));
        // The constraint is read last because it follows the value on the stream.
        return new CreateUpdateStreamAndSetRequest(path, topicType, value, updateConstraintSerialiser.read(in));
    }
}
