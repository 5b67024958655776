/*
 * Converts a TopicAddRequest to and from bytes: the topic path as an encoded string, then the
 * topic specification in the form produced by the injected Protocol14TopicSpecificationSerialiser.
 * readUnchecked consumes the path before the specification, in the same order write emits them,
 * and builds a new request.
 */
package com.dortaria.diffusion.command.commands.control.topics;

import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.topics.details.Protocol14TopicSpecificationSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * The wire encoding of {@link TopicAddRequest}.
 */
@Immutable
@CommandSerialiser(spec = "topic-add-request", valueType = TopicAddRequest.class)
public final class TopicAddRequestSerialiser extends AbstractSerialiser<TopicAddRequest> {

    /**
     * Delegate for the specification field, supplied at construction and used in both directions.
     */
    private final Protocol14TopicSpecificationSerialiser protocol14TopicSpecificationSerialiser;

    /**
     * Constructor.
     *
     * @param protocol14TopicSpecificationSerialiser the serialiser it delegates to
     */
    public TopicAddRequestSerialiser(Protocol14TopicSpecificationSerialiser protocol14TopicSpecificationSerialiser) {
        this.protocol14TopicSpecificationSerialiser = protocol14TopicSpecificationSerialiser;
    }

    @Override
    public void write(OutputStream out, TopicAddRequest value) throws IOException {
        EncodedDataCodec.writeString(out, value.getTopicPath());
        protocol14TopicSpecificationSerialiser.write(out, value.getTopicSpecification());
    }

    @Override
    protected TopicAddRequest readUnchecked(InputStream in) throws IOException {
        final String topicPath = EncodedDataCodec.readString(in);
        // Read only after the path, because the specification's bytes start where the path
        // string's bytes end.
        final TopicSpecification topicSpecification = protocol14TopicSpecificationSerialiser.read(in);
        return new TopicAddRequest(topicPath, topicSpecification);
    }
}
