/*
 * Encodes and decodes a request that sends one message to the sessions a filter selects. Fields go
 * out in a fixed order: conversation id, filter, path, data type, then the message bytes, and
 * readUnchecked reads them back in the same order. The data type goes through the static helpers
 * of MessagingSendRequestSerialiser, so it is encoded the same way that serialiser encodes it.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.command.commands.send.MessagingSendRequestSerialiser;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ConversationIdSerialiser;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * The wire encoding of {@link MessagingClientFilterSendRequest}.
 */
@Immutable
@CommandSerialiser(spec = "messaging-client-filter-send-request", valueType = MessagingClientFilterSendRequest.class)
public final class MessagingClientFilterSendRequestSerialiser extends AbstractSerialiser<MessagingClientFilterSendRequest> {

    /**
     * Writes and reads the leading conversation id, the same kind of id that FilterResponse
     * carries back to the sender.
     */
    private final ConversationIdSerialiser conversationIdSerialiser;

    /**
     * Constructor.
     *
     * @param conversationIdSerialiser the serialiser it delegates to
     */
    public MessagingClientFilterSendRequestSerialiser(ConversationIdSerialiser conversationIdSerialiser) {
        this.conversationIdSerialiser = conversationIdSerialiser;
    }

    @Override
    public void write(OutputStream out, MessagingClientFilterSendRequest value) throws IOException {
        conversationIdSerialiser.write(out, value.getConversationId());
        // Filter and path are both plain strings, so only their position tells them apart on read.
        EncodedDataCodec.writeString(out, value.getFilter());
        EncodedDataCodec.writeString(out, value.getPath());
        MessagingSendRequestSerialiser.writeDataType(out, value.getDataType());
        // The request goes out as the array from toByteArray; readUnchecked wraps the array it
        // reads back with IBytes.toIBytes.
        EncodedDataCodec.writeByteArray(out, value.getRequest().toByteArray());
    }

    @Override
    protected MessagingClientFilterSendRequest readUnchecked(InputStream in) throws IOException {
        final ConversationId conversationId = conversationIdSerialiser.read(in);
        final String filter = EncodedDataCodec.readString(in);
        final String path = EncodedDataCodec.readString(in);
        final DataType<?> dataType = MessagingSendRequestSerialiser.readDataType(in);
        final IBytes request = IBytes.toIBytes(EncodedDataCodec.readByteArray(in));
        return new MessagingClientFilterSendRequest(conversationId, filter, path, dataType, request);
    }
}
