/*
 * Writes a conversation identifier as the encoded 64-bit integer of its value, and reads one back
 * by decoding that integer into a new identifier.
 */
package com.dortaria.diffusion.conversation;

import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link ConversationId}, as an encoded int64.
 */
@Immutable
public final class ConversationIdSerialiser extends AbstractSerialiser<ConversationId> {

    @Override
    public void write(OutputStream out, ConversationId value) throws IOException {
        EncodedDataCodec.writeInt64(out, value.getValue());
    }

    @Override
    protected ConversationId readUnchecked(InputStream in) throws IOException {
        // Any decoded long, including zero or a negative, becomes an identifier, because the
        // ConversationId constructor accepts every value.
        return new ConversationId(EncodedDataCodec.readInt64(in));
    }
}
