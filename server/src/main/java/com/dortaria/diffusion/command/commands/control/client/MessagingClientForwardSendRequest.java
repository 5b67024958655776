package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.command.commands.control.ContextInjectable;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.session.impl.InternalSessionId;

import java.util.Map;

import net.jcip.annotations.ThreadSafe;

/**
 * A request from a session, forwarded to the message handler a control session registered for a path.
 */
@ThreadSafe
public final class MessagingClientForwardSendRequest implements ContextInjectable<ConversationId> {

    private final InternalSessionId sessionId;
    private final String path;
    private final DataType<?> dataType;
    private final IBytes request;
    private final Map<String, String> properties;
    private volatile ConversationId context;

    /**
     * Constructor.
     *
     * @param sessionId the session id
     * @param path the path
     * @param dataType the data type
     * @param request the request
     * @param properties the properties
     */
    public MessagingClientForwardSendRequest(InternalSessionId sessionId, String path, DataType<?> dataType, IBytes request, Map<String, String> properties) {
        this.sessionId = sessionId;
        this.path = path;
        this.dataType = dataType;
        this.request = request;
        this.properties = properties;
    }

    /**
     * @return the session id
     */
    public InternalSessionId getSessionId() {
        return sessionId;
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
     * @return the properties
     */
    public Map<String, String> getProperties() {
        return properties;
    }

    @Override
    public void setContext(ConversationId context) {
        this.context = context;
    }

    /**
     * @return the conversation ID injected as the context, or null if none has been
     */
    public ConversationId getContext() {
        return context;
    }

    @Override
    public String toString() {
        return "MessagingClientForwardSendRequest[" + "sessionId=" + getSessionId() + ", " + "path=" + path + ", " + "dataType=" + dataType + ", " + "request=" + request + ", " + "properties=" + properties + ']';
    }
}
