/*
 * Converts an UpdateStreamAddTopicRequest to and from a byte stream as path string, topic
 * specification and update constraint. The specification is encoded by the injected
 * Protocol14TopicSpecificationSerialiser and the constraint by the injected
 * UpdateConstraintSerialiser, so this class only fixes the order of the three parts. Fields carry
 * no tags, so readUnchecked must read them in the order write emits them.
 */
package com.dortaria.diffusion.topics.update.update.stream;

import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.constraints.UpdateConstraintSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.topics.details.Protocol14TopicSpecificationSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * The wire encoding of {@link UpdateStreamAddTopicRequest}: path, topic specification and
 * constraint.
 */
@Immutable
@CommandSerialiser(spec = "update-stream-add-topic-request", valueType = UpdateStreamAddTopicRequest.class)
public final class UpdateStreamAddTopicRequestSerialiser extends AbstractSerialiser<UpdateStreamAddTopicRequest> {

    /**
     * Encodes the topic specification in the middle of the message; a change to its encoded length
     * shifts where the constraint starts.
     */
    private final Protocol14TopicSpecificationSerialiser protocol14TopicSpecificationSerialiser;
    /**
     * Encodes the trailing constraint; the same instance serves both write and readUnchecked.
     */
    private final UpdateConstraintSerialiser updateConstraintSerialiser;

    /**
     * Constructor.
     *
     * @param protocol14TopicSpecificationSerialiser a serialiser it delegates to
     * @param updateConstraintSerialiser a serialiser it delegates to
     */
    public UpdateStreamAddTopicRequestSerialiser(
        Protocol14TopicSpecificationSerialiser protocol14TopicSpecificationSerialiser,
        UpdateConstraintSerialiser updateConstraintSerialiser) {
        this.protocol14TopicSpecificationSerialiser = protocol14TopicSpecificationSerialiser;
        this.updateConstraintSerialiser = updateConstraintSerialiser;
    }

    @Override
    public void write(OutputStream out, UpdateStreamAddTopicRequest value) throws IOException {
        EncodedDataCodec.writeString(out, value.getPath());
        protocol14TopicSpecificationSerialiser.write(out, value.getTopicSpecification());
        updateConstraintSerialiser.write(out, value.getConstraint());
    }

    @Override
    protected UpdateStreamAddTopicRequest readUnchecked(InputStream in) throws IOException {
        final String path = EncodedDataCodec.readString(in);
        final TopicSpecification specification = protocol14TopicSpecificationSerialiser.read(in);
        // The constraint follows the specification on the stream, so it is read only after the
        // specification is in a local.
        return new UpdateStreamAddTopicRequest(path, specification, updateConstraintSerialiser.read(in));
    }
}
