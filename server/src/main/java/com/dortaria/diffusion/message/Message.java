package com.dortaria.diffusion.message;

import com.dortaria.diffusion.comms.connection.ConnectionInfo;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A message exchanged with a session: a message type byte and a body.
 */
public interface Message {

    /**
     * The number of body bytes billed as one message.
     */
    int BILLING_UNIT = 1024;

    /**
     * The number of messages billed for a message of a given size: one for each started
     * {@link #BILLING_UNIT} bytes, and at least one.
     *
     * @param size the size in bytes
     * @return the billed cost
     */
    static int billedCostCalculation(int size) {
        return size <= BILLING_UNIT ? 1 : (size + BILLING_UNIT - 1) / BILLING_UNIT;
    }

    /**
     * @return the message type byte, including any encoding flags
     */
    byte getMessageType();

    /**
     * @return the number of bytes in the body
     */
    int bodySize();

    /**
     * Writes the body.
     *
     * @param out the stream
     * @throws IOException if the stream fails
     */
    void writeBody(OutputStream out) throws IOException;

    /**
     * @return the priority with which the message is queued
     */
    default MessagePriority getPriority() {
        return MessagePriority.DEFAULT;
    }

    /**
     * @param connectionInfo the connection the message is written to
     * @return the number of body bytes written for the connection
     */
    default int size(ConnectionInfo connectionInfo) {
        return bodySize();
    }

    /**
     * @return the number of messages billed for this message
     */
    default int billedCost() {
        return billedCostCalculation(bodySize());
    }

    /**
     * Writes the message framed for a polling connection: the body length as four bytes, the
     * message type and the body.
     *
     * @param out the stream
     * @param connectionInfo the connection the message is written to
     * @throws IOException if the stream fails
     */
    default void writeWithPollingHeader(OutputStream out, ConnectionInfo connectionInfo) throws IOException {
        final DataOutputStream data = new DataOutputStream(out);
        data.writeInt(size(connectionInfo));
        data.writeByte(getMessageType());
        data.flush();
        writeBody(out);
    }
}
