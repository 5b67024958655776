/*
 * Converts a SetTopicDetailsLevelRequest to and from bytes as a selector string followed by a
 * 32-bit level, and write and readUnchecked must keep that field order in step.
 */
package com.dortaria.diffusion.command.commands;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * The wire encoding of {@link SetTopicDetailsLevelRequest}.
 */
@Immutable
@CommandSerialiser(spec = "set-topic-details-level-request", valueType = SetTopicDetailsLevelRequest.class)
public final class SetTopicDetailsLevelRequestSerialiser extends AbstractSerialiser<SetTopicDetailsLevelRequest> {

    @Override
    public void write(OutputStream out, SetTopicDetailsLevelRequest value) throws IOException {
        // The selector goes first, so a reader must consume it before the level.
        EncodedDataCodec.writeString(out, value.getTopicSelector());
        // No range check is made here, so whatever level the request holds is sent.
        EncodedDataCodec.writeInt32(out, value.getLevel());
    }

    @Override
    protected SetTopicDetailsLevelRequest readUnchecked(InputStream in) throws IOException {
        // The fields are read in the order write emits them, and swapping these two reads would
        // misread the stream.
        final String topicSelector = EncodedDataCodec.readString(in);
        final int level = EncodedDataCodec.readInt32(in);
        return new SetTopicDetailsLevelRequest(topicSelector, level);
    }
}
