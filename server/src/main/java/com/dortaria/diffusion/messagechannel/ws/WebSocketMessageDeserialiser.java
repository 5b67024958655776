package com.dortaria.diffusion.messagechannel.ws;

import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.message.MessageEncoding;
import com.dortaria.diffusion.message.MessageParser;
import com.dortaria.diffusion.message.ParseMessageException;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import net.jcip.annotations.Immutable;

/**
 * Reads the message that a WebSocket binary frame holds: the message type byte, with any
 * encoding flags, then the body.
 */
@Immutable
public final class WebSocketMessageDeserialiser {

    private final MessageParser messageParser;

    /**
     * Constructor.
     *
     * @param messageParser parses the message bodies
     */
    public WebSocketMessageDeserialiser(MessageParser messageParser) {
        this.messageParser = messageParser;
    }

    /**
     * Reads the message between the frame's position and limit.
     *
     * @param frame the payload of the frame
     * @return the message
     * @throws ParseMessageException if the frame holds no valid message
     */
    public Message deserialise(ByteBuffer frame) throws ParseMessageException {
        try {
            final byte typeByte = frame.get();
            return messageParser.parseMessage(
                MessageEncoding.messageType(typeByte),
                MessageEncoding.fromMessageTypeByte(typeByte),
                frame);
        }
        catch (BufferUnderflowException e) {
            throw new ParseMessageException("Empty WebSocket frame", e);
        }
    }
}
