package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.io.bytes.IBytes;

import net.jcip.annotations.Immutable;

/**
 * A request to send a message to the handlers of the sessions that a filter selects; their responses come back in the conversation.
 */
@Immutable
public final class MessagingClientFilterSendRequest {

    private final ConversationId conversationId;
    private final String filter;
    private final String path;
    private final DataType<?> dataType;
    private final IBytes request;

    /**
     * Constructor.
     *
     * @param conversationId the conversation id
     * @param filter the filter
     * @param path the path
     * @param dataType the data type
     * @param request the request
     */
    public MessagingClientFilterSendRequest(ConversationId conversationId, String filter, String path, DataType<?> dataType, IBytes request) {
        this.conversationId = conversationId;
        this.filter = filter;
        this.path = path;
        this.dataType = dataType;
        this.request = request;
    }

    /**
     * @return the conversation id
     */
    public ConversationId getConversationId() {
        return conversationId;
    }

    /**
     * @return the filter
     */
    public String getFilter() {
        return filter;
    }

    /**
     * @return the path
     */
    public String getPath() {
        return path;
    }

    /**
     * @return the data type
     */
    public DataType<?> getDataType() {
        return dataType;
    }

    /**
     * @return the request
     */
    public IBytes getRequest() {
        return request;
    }

    /**
     * @param cid the conversation ID
     * @return a copy of this request in another conversation
     */
    public MessagingClientFilterSendRequest withConversationId(ConversationId cid) {
        return new MessagingClientFilterSendRequest(cid, filter, path, dataType, request);
    }

    @Override
    public String toString() {
        return "MessagingClientFilterSendRequest[" + "conversationId=" + conversationId + ", " + "filter=" + filter + ", " + "path=" + path + ", " + "dataType=" + dataType + ", " + "request=" + request + ']';
    }
}
