/*
 * Converts an UnsubscriptionNotification to and from bytes as a 32-bit topic id followed by one
 * byte carrying the reason.
 */
package com.dortaria.diffusion.command.commands;

import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * The wire encoding of {@link UnsubscriptionNotification}.
 */
@Immutable
@CommandSerialiser(spec = "unsubscription-notification", valueType = UnsubscriptionNotification.class)
public final class UnsubscriptionNotificationSerialiser extends AbstractSerialiser<UnsubscriptionNotification> {

    @Override
    public void write(OutputStream out, UnsubscriptionNotification value) throws IOException {
        EncodedDataCodec.writeInt32(out, value.getTopicId());
        // The reason travels as its enum ordinal cast to a byte, so the wire value follows the
        // declaration order of UnsubscribeReason, and reordering or inserting constants changes
        // what each byte means for both ends.
        EncodedDataCodec.writeByte(out, (byte) value.getReason().ordinal());
    }

    @Override
    protected UnsubscriptionNotification readUnchecked(InputStream in) throws IOException {
        final int topicId = EncodedDataCodec.readInt32(in);
        // Maps the byte back through values(), which builds a new array on each call; a value
        // outside the range of reasons throws ArrayIndexOutOfBoundsException.
        final Topics.UnsubscribeReason reason = Topics.UnsubscribeReason.values()[EncodedDataCodec.readByte(in)];
        return new UnsubscriptionNotification(topicId, reason);
    }
}
