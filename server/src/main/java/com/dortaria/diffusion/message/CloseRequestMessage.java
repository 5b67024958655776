package com.dortaria.diffusion.message;

import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Asks the other end to close the connection. It has no body.
 */
@Immutable
public final class CloseRequestMessage implements Message {

    /** The message type. */
    public static final byte TYPE = 29;

    /** The only instance. */
    public static final CloseRequestMessage INSTANCE = new CloseRequestMessage();

    private CloseRequestMessage() {
    }

    @Override
    public byte getMessageType() {
        return TYPE;
    }

    @Override
    public int bodySize() {
        return 0;
    }

    @Override
    public void writeBody(OutputStream out) {
        // no body
    }

    @Override
    public MessagePriority getPriority() {
        return MessagePriority.IN_ORDER;
    }

    @Override
    public String toString() {
        return "CloseRequestMessage";
    }
}
