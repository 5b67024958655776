package com.dortaria.diffusion.message;

import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Tells a session that the server has aborted it. It is the last message sent and has no body.
 */
@Immutable
public final class AbortNotificationMessage implements Message {

    /** The message type. */
    public static final byte TYPE = 28;

    /** The only instance. */
    public static final AbortNotificationMessage INSTANCE = new AbortNotificationMessage();

    private AbortNotificationMessage() {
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
        return "AbortNotificationMessage";
    }
}
