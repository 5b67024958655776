package com.dortaria.diffusion.message;

import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.io.bytes.IBytes;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * A request to a service, its response, or its error. The body is the service id and the
 * conversation id followed by the serialised request, response or error.
 */
@Immutable
public final class ServiceMessage implements Message {

    /**
     * The kinds of service message, each with its message type byte.
     */
    public enum Type {
        /** A request. */
        REQUEST(36),
        /** A response to a request. */
        RESPONSE(37),
        /** An error in answer to a request. */
        ERROR(38);

        private final byte messageType;

        Type(int messageType) {
            this.messageType = (byte) messageType;
        }

        /**
         * @return the message type byte
         */
        public byte getMessageType() {
            return messageType;
        }

        /**
         * @param messageType a message type byte
         * @return the kind of service message, or null if the byte names none
         */
        public static Type fromMessageType(byte messageType) {
            for (Type t : values()) {
                if (t.messageType == messageType) {
                    return t;
                }
            }
            return null;
        }
    }

    private static final long NO_CONVERSATION = -1L;
    private static final int HEADER_SIZE = 12;

    private final Type type;
    private final int serviceId;
    private final ConversationId conversationId;
    private final IBytes body;
    private final MessagePriority priority;

    private ServiceMessage(
        Type type,
        int serviceId,
        ConversationId conversationId,
        IBytes body,
        MessagePriority priority) {
        this.type = type;
        this.serviceId = serviceId;
        this.conversationId = conversationId;
        this.body = body;
        this.priority = priority;
    }

    /**
     * Factory.
     *
     * @param type the kind of message
     * @param serviceId the service id
     * @param conversationId the conversation, or null for a one way request
     * @param body the serialised content
     * @param priority the priority to queue the message with
     * @return the message
     */
    public static ServiceMessage create(
        Type type,
        int serviceId,
        ConversationId conversationId,
        IBytes body,
        MessagePriority priority) {
        return new ServiceMessage(type, serviceId, conversationId, body, priority);
    }

    /**
     * @return the kind of message
     */
    public Type getType() {
        return type;
    }

    /**
     * @return the service id
     */
    public int getServiceId() {
        return serviceId;
    }

    /**
     * @return the conversation, or null for a one way request
     */
    public ConversationId getConversationId() {
        return conversationId;
    }

    /**
     * @return the serialised content
     */
    public IBytes getBody() {
        return body;
    }

    @Override
    public byte getMessageType() {
        return type.getMessageType();
    }

    @Override
    public MessagePriority getPriority() {
        return priority;
    }

    @Override
    public int bodySize() {
        return HEADER_SIZE + body.length();
    }

    @Override
    public void writeBody(OutputStream out) throws IOException {
        final DataOutputStream data = new DataOutputStream(out);
        data.writeInt(serviceId);
        data.writeLong(conversationId == null ? NO_CONVERSATION : conversationId.getValue());
        data.flush();
        body.copyTo(out);
    }

    @Override
    public String toString() {
        return "ServiceMessage[" + type + " service=" + serviceId + " cid=" + conversationId + " " +
            body.length() + " bytes]";
    }
}
