/*
 * Encodes a topic-added notice of a replication stream as the topic's specification info followed
 * by its value as a byte array, and decodes it in the same order. The specification part goes to
 * the injected serialiser, the value to the codec's byte-array form.
 */
package com.dortaria.diffusion.replication.topic.streams;

import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.topics.info.Protocol14TopicSpecificationInfoSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link TopicAddedWithValue}.
 */
@Immutable
public final class TopicAddedWithValueSerialiser extends AbstractSerialiser<TopicAddedWithValue> {

    /**
     * Used for both writing and reading, so both directions share one specification format.
     */
    private final Protocol14TopicSpecificationInfoSerialiser protocol14TopicSpecificationInfoSerialiser;

    /**
     * Constructor.
     *
     * @param protocol14TopicSpecificationInfoSerialiser the serialiser of the topic
     */
    public TopicAddedWithValueSerialiser(Protocol14TopicSpecificationInfoSerialiser protocol14TopicSpecificationInfoSerialiser) {
        this.protocol14TopicSpecificationInfoSerialiser = protocol14TopicSpecificationInfoSerialiser;
    }

    @Override
    public void write(OutputStream out, TopicAddedWithValue value) throws IOException {
        protocol14TopicSpecificationInfoSerialiser.write(out, value.getTopicSpecificationInfo());
        EncodedDataCodec.writeByteArray(out, value.getValue());
    }

    @Override
    protected TopicAddedWithValue readUnchecked(InputStream in) throws IOException {
        // Java evaluates arguments left to right, so the specification is read before the value,
        // matching the order in which write puts them on the stream.
        return new TopicAddedWithValue(protocol14TopicSpecificationInfoSerialiser.read(in), EncodedDataCodec.readByteArray(in));
    }
}
