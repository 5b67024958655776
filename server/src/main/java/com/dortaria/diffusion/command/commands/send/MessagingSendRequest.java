package com.dortaria.diffusion.command.commands.send;

import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.io.bytes.IBytes;

import net.jcip.annotations.Immutable;

/**
 * A request to a session's message handler for a path.
 */
@Immutable
public final class MessagingSendRequest {

    private final String path;
    private final DataType<?> dataType;
    private final IBytes request;

    /**
     * Constructor.
     *
     * @param path the path
     * @param dataType the data type
     * @param request the request
     */
    public MessagingSendRequest(String path, DataType<?> dataType, IBytes request) {
        this.path = path;
        this.dataType = dataType;
        this.request = request;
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

    @Override
    public String toString() {
        return "MessagingSendRequest[" + "path=" + path + ", " + "dataType=" + dataType + ", " + "request=" + request + ']';
    }
}
