/*
 * Encodes topic specification info as a 32-bit topic id, the path string and then the
 * specification in the specification serialiser's format, and decodes the three fields in the same
 * order.
 */
package com.dortaria.diffusion.topics.info;

import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.topics.details.Protocol14TopicSpecificationSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link TopicSpecificationInfo}: topic id, path, then the specification.
 */
@Immutable
public final class Protocol14TopicSpecificationInfoSerialiser extends AbstractSerialiser<TopicSpecificationInfo> {

    /**
     * Writes and reads the trailing specification, so its bytes follow the path directly with no
     * length of their own.
     */
    private final Protocol14TopicSpecificationSerialiser theSpecificationSerialiser;

    /**
     * Constructor.
     *
     * @param specificationSerialiser the specification serialiser
     */
    public Protocol14TopicSpecificationInfoSerialiser(Protocol14TopicSpecificationSerialiser specificationSerialiser) {
        theSpecificationSerialiser = specificationSerialiser;
    }

    @Override
    protected TopicSpecificationInfo readUnchecked(InputStream in) throws IOException {
        // Fields are read in the order write puts them; changing the order in only one method
        // would misread the stream.
        final int topicId = EncodedDataCodec.readInt32(in);
        final String path = EncodedDataCodec.readString(in);
        return new TopicSpecificationInfo(topicId, path, theSpecificationSerialiser.read(in));
    }

    @Override
    public void write(OutputStream out, TopicSpecificationInfo value) throws IOException {
        EncodedDataCodec.writeInt32(out, value.getTopicId());
        EncodedDataCodec.writeString(out, value.getPath());
        // The specification goes last, as a type byte then its properties.
        theSpecificationSerialiser.write(out, value.getSpecification());
    }
}
