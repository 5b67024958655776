/*
 * Writes a topic view as its name, then its specification, then its roles, and reads them back in
 * that order. The order in write and readUnchecked must match.
 */
package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.client.features.control.topics.views.TopicView;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;

import net.jcip.annotations.Immutable;

/**
 * The wire encoding of a {@link TopicView}: name, specification and roles.
 */
@Immutable
public final class TopicViewSerialiser extends AbstractSerialiser<TopicView> {

    @Override
    public void write(OutputStream out, TopicView value) throws IOException {
        EncodedDataCodec.writeString(out, value.getName());
        EncodedDataCodec.writeString(out, value.getSpecification());
        EncodedDataCodec.writeStrings(out, value.getRoles());
    }

    @Override
    protected TopicView readUnchecked(InputStream in) throws IOException {
        final String name = EncodedDataCodec.readString(in);
        final String specification = EncodedDataCodec.readString(in);
        // The roles are read into a HashSet, so duplicate names collapse; TopicViewImpl then
        // copies them into its own set.
        return new TopicViewImpl(name, specification, new HashSet<>(EncodedDataCodec.readStrings(in)));
    }
}
