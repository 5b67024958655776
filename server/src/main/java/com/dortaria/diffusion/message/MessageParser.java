package com.dortaria.diffusion.message;

import java.nio.ByteBuffer;

/**
 * Parses the messages a session sends.
 */
public interface MessageParser {

    /**
     * Parses one message whose body lies between the buffer's position and limit.
     *
     * @param messageType the message type byte
     * @param encoding the encoding of the body
     * @param buffer the body
     * @return the message
     * @throws ParseMessageException if the body is not a valid message of the type
     */
    Message parseMessage(byte messageType, MessageEncoding encoding, ByteBuffer buffer) throws ParseMessageException;
}
