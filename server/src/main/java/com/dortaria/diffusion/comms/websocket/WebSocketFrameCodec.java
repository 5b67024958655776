package com.dortaria.diffusion.comms.websocket;

import com.dortaria.diffusion.comms.connection.ConnectionInfo;
import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.message.ParseMessageException;
import com.dortaria.diffusion.messagechannel.ws.WebSocketMessageDeserialiser;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;

import net.jcip.annotations.Immutable;

/**
 * Reads and writes the messages of a session over WebSocket: each binary frame carries one
 * message, its type byte then its body. A codec holds no state of a connection, so connections
 * with the same maximum message size share one.
 */
@Immutable
public final class WebSocketFrameCodec extends AbstractWebSocketFrameCodec<ByteBuffer, Message, RuntimeException> {

    /**
     * What {@link #readFrame} returns for a control frame that is ignored.
     */
    public static final ByteBuffer DISCARDED = ByteBuffer.allocate(0).asReadOnlyBuffer();

    private final WebSocketMessageDeserialiser theDeserialiser;

    /**
     * Constructor.
     *
     * @param deserialiser parses the message of a frame
     * @param maximumMessageSize the largest frame payload accepted, in bytes
     * @param client true if frames come from a server, so are not masked
     */
    public WebSocketFrameCodec(WebSocketMessageDeserialiser deserialiser, int maximumMessageSize, boolean client) {
        super((payload, overhead) -> payload, maximumMessageSize, client);
        theDeserialiser = deserialiser;
    }

    /**
     * @param payload the payload of a data frame, as {@link #readFrame} returns it
     * @return its message
     * @throws ParseMessageException if the payload is not a message
     */
    public Message deserialise(ByteBuffer payload) throws ParseMessageException {
        return theDeserialiser.deserialise(payload);
    }

    /**
     * @param message a message
     * @param connectionInfo the connection
     * @return the size of the frame payload that carries it
     */
    public int messageSize(Message message, ConnectionInfo connectionInfo) {
        return 1 + message.size(connectionInfo);
    }

    @Override
    protected ByteBuffer discarded() {
        return DISCARDED;
    }

    /**
     * @return null: the frame is not complete
     */
    @Override
    protected ByteBuffer insufficientData() {
        return null;
    }

    @Override
    protected void writeMessage(ByteBuffer buffer, Message message, ConnectionInfo connectionInfo) {
        buffer.put(message.getMessageType());
        try {
            message.writeBody(new OutputStream() {
                @Override
                public void write(int b) {
                    buffer.put((byte) b);
                }

                @Override
                public void write(byte[] b, int off, int len) {
                    buffer.put(b, off, len);
                }
            });
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
