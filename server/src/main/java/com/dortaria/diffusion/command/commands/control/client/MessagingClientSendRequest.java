package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.command.commands.send.MessagingSendRequest;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.session.impl.InternalSessionId;

import net.jcip.annotations.Immutable;

/**
 * A request to send a message to the handler of one session.
 */
@Immutable
public final class MessagingClientSendRequest {

    private final InternalSessionId sessionId;
    private final String path;
    private final DataType<?> dataType;
    private final IBytes request;

    /**
     * Constructor.
     *
     * @param sessionId the session id
     * @param path the path
     * @param dataType the data type
     * @param request the request
     */
    public MessagingClientSendRequest(InternalSessionId sessionId, String path, DataType<?> dataType, IBytes request) {
        this.sessionId = sessionId;
        this.path = path;
        this.dataType = dataType;
        this.request = request;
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
     * @return the request to send to the session's handler
     */
    public MessagingSendRequest asMessagingSendRequest() {
        return new MessagingSendRequest(path, dataType, request);
    }

    @Override
    public String toString() {
        return "MessagingClientSendRequest[" + "sessionId=" + getSessionId() + ", " + "path=" + path + ", " + "dataType=" + dataType + ", " + "request=" + request + ']';
    }
}
