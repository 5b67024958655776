/*
 * Encodes a request to send a message to one session's handler as four fields in a fixed order:
 * the session id, the path as a string, the data type as MessagingSendRequestSerialiser writes it,
 * and the request bytes as a byte array. Reading takes the same fields back in the same order and
 * builds a new request from them. Any change to the field order in write must be made in
 * readUnchecked too, because nothing on the wire marks which field is which.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.command.commands.send.MessagingSendRequestSerialiser;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.session.impl.SessionIdSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * The wire encoding of {@link MessagingClientSendRequest}.
 */
@Immutable
@CommandSerialiser(spec = "messaging-client-send-request", valueType = MessagingClientSendRequest.class)
public final class MessagingClientSendRequestSerialiser extends AbstractSerialiser<MessagingClientSendRequest> {

    /**
     * Writes and reads the session id that leads each encoded request.
     */
    private final SessionIdSerialiser sessionIdSerialiser;

    /**
     * Constructor.
     *
     * @param sessionIdSerialiser the serialiser it delegates to
     */
    public MessagingClientSendRequestSerialiser(SessionIdSerialiser sessionIdSerialiser) {
        this.sessionIdSerialiser = sessionIdSerialiser;
    }

    @Override
    public void write(OutputStream out, MessagingClientSendRequest value) throws IOException {
        sessionIdSerialiser.write(out, value.getSessionId());
        EncodedDataCodec.writeString(out, value.getPath());
        MessagingSendRequestSerialiser.writeDataType(out, value.getDataType());
        // The request is copied to an array for the codec, and readUnchecked wraps the array back
        // into IBytes.
        EncodedDataCodec.writeByteArray(out, value.getRequest().toByteArray());
    }

    @Override
    protected MessagingClientSendRequest readUnchecked(InputStream in) throws IOException {
        // Fields are read in the order write emits them, and reading them in any other order would
        // misparse the stream.
        final InternalSessionId sessionId = sessionIdSerialiser.read(in);
        final String path = EncodedDataCodec.readString(in);
        final DataType<?> dataType = MessagingSendRequestSerialiser.readDataType(in);
        // The decoded array is wrapped back into IBytes so the rebuilt request holds the same kind
        // of value it was built with.
        final IBytes request = IBytes.toIBytes(EncodedDataCodec.readByteArray(in));
        return new MessagingClientSendRequest(sessionId, path, dataType, request);
    }
}
