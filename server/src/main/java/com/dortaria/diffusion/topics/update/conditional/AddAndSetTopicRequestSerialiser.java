/*
 * Encodes and decodes an add-and-set request as four fields in a fixed order: the path as a
 * string, the topic specification through one delegate serialiser, the value as a byte array, and
 * the update constraint through a second delegate. Reading takes the fields in exactly the order
 * writing produced them. A change to either method must be matched in the other, or each later
 * field is read from the wrong position.
 */
package com.dortaria.diffusion.topics.update.conditional;

import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.constraints.UpdateConstraintSerialiser;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.topics.details.Protocol14TopicSpecificationSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * The wire encoding of {@link AddAndSetTopicRequest}.
 */
@Immutable
@CommandSerialiser(spec = "add-and-set-topic-request", valueType = AddAndSetTopicRequest.class)
public final class AddAndSetTopicRequestSerialiser extends AbstractSerialiser<AddAndSetTopicRequest> {

    /**
     * The constructor supplies both delegates and they are never replaced, so the serialiser has
     * no mutable state of its own.
     */
    private final Protocol14TopicSpecificationSerialiser protocol14TopicSpecificationSerialiser;
    private final UpdateConstraintSerialiser updateConstraintSerialiser;

    /**
     * Constructor.
     *
     * @param protocol14TopicSpecificationSerialiser a serialiser it delegates to
     * @param updateConstraintSerialiser a serialiser it delegates to
     */
    public AddAndSetTopicRequestSerialiser(
        Protocol14TopicSpecificationSerialiser protocol14TopicSpecificationSerialiser,
        UpdateConstraintSerialiser updateConstraintSerialiser) {
        this.protocol14TopicSpecificationSerialiser = protocol14TopicSpecificationSerialiser;
        this.updateConstraintSerialiser = updateConstraintSerialiser;
    }

    @Override
    public void write(OutputStream out, AddAndSetTopicRequest value) throws IOException {
        EncodedDataCodec.writeString(out, value.getPath());
        protocol14TopicSpecificationSerialiser.write(out, value.getTopicSpecification());
        // The value is flattened to a byte array here and rebuilt as IBytes when read.
        EncodedDataCodec.writeByteArray(out, value.getValue().toByteArray());
        updateConstraintSerialiser.write(out, value.getConstraint());
    }

    @Override
    protected AddAndSetTopicRequest readUnchecked(InputStream in) throws IOException {
        final String path = EncodedDataCodec.readString(in);
        final TopicSpecification specification = protocol14TopicSpecificationSerialiser.read(in);
        final IBytes value = IBytes.toIBytes(EncodedDataCodec.readByteArray(in));
        // The constraint is read inside the argument list, after the value, which keeps it last,
        // as in write.
        return new AddAndSetTopicRequest(path, specification, value, updateConstraintSerialiser.read(in));
    }
}
