/*
 * Encodes a topic specification as one type-code byte followed by its property map as a string
 * map, and decodes it by reading the same two fields in the same order; the class holds no state.
 */
package com.dortaria.diffusion.topics.details;

import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.client.topics.details.impl.TopicTypeCodes;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link TopicSpecification}s: the topic type code followed by the properties.
 */
@Immutable
public final class Protocol14TopicSpecificationSerialiser extends AbstractSerialiser<TopicSpecification> {

    @Override
    protected TopicSpecification readUnchecked(InputStream in) throws IOException {
        final TopicType type = TopicTypeCodes.TOPIC_TYPES.converter().fromByte(EncodedDataCodec.readByte(in));
        // The decoded map goes through the TopicSpecificationImpl constructor, which copies it
        // into an unmodifiable map.
        return new TopicSpecificationImpl(EncodedDataCodec.readStringMap(in), type);
    }

    @Override
    public void write(OutputStream out, TopicSpecification value) throws IOException {
        // The type byte must come first, because readUnchecked reads it before the properties.
        EncodedDataCodec.writeByte(out, TopicTypeCodes.TOPIC_TYPES.converter().toByte(value.getType()));
        EncodedDataCodec.writeStringMap(out, value.getProperties());
    }
}
