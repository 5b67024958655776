/*
 * Encodes an AddTopicResult as a single byte holding its enum ordinal, and decodes it by indexing
 * the enum's values() with that byte.
 */
package com.dortaria.diffusion.command.commands.control.topics;

import com.dortaria.diffusion.client.features.control.topics.TopicControl.AddTopicResult;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * The wire encoding of {@link AddTopicResult}: its ordinal as a byte.
 */
@Immutable
@CommandSerialiser(spec = "add-topic-result", valueType = AddTopicResult.class)
public final class AddTopicResultSerialiser extends AbstractSerialiser<AddTopicResult> {

    @Override
    public void write(OutputStream out, AddTopicResult value) throws IOException {
        // The ordinal depends on declaration order, so reordering or inserting AddTopicResult
        // constants changes what each byte means on the wire.
        EncodedDataCodec.writeByte(out, (byte) value.ordinal());
    }

    @Override
    protected AddTopicResult readUnchecked(InputStream in) throws IOException {
        // Reverses write: a byte of 1 yields values()[1], the second declared constant.
        return AddTopicResult.values()[EncodedDataCodec.readByte(in)];
    }
}
