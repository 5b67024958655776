/*
 * Encodes a named view specification as two strings, the name and then the specification, with
 * nothing else around them.
 */
package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * The wire encoding of {@link NamedTopicViewSpecification}: name and specification.
 */
@Immutable
@CommandSerialiser(spec = "named-topic-view-specification", valueType = NamedTopicViewSpecification.class)
public final class NamedTopicViewSpecificationSerialiser extends AbstractSerialiser<NamedTopicViewSpecification> {

    @Override
    public void write(OutputStream out, NamedTopicViewSpecification value) throws IOException {
        EncodedDataCodec.writeString(out, value.getName());
        EncodedDataCodec.writeString(out, value.getSpecification());
    }

    @Override
    protected NamedTopicViewSpecification readUnchecked(InputStream in) throws IOException {
        // Reading the name into a local before the specification keeps the read order the same as
        // the write order. Swapping the two reads would swap the name and the specification.
        final String name = EncodedDataCodec.readString(in);
        return new NamedTopicViewSpecification(name, EncodedDataCodec.readString(in));
    }
}
