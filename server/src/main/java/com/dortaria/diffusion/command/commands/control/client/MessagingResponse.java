package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.io.bytes.IBytes;

import net.jcip.annotations.Immutable;

/**
 * The response of a message handler to a request.
 */
@Immutable
public final class MessagingResponse {

    private final DataType<?> dataType;
    private final IBytes response;

    /**
     * Constructor.
     *
     * @param dataType the data type
     * @param response the response
     */
    public MessagingResponse(DataType<?> dataType, IBytes response) {
        this.dataType = dataType;
        this.response = response;
    }

    /**
     * @return the data type
     */
    public DataType<?> getDataType() {
        return dataType;
    }

    /**
     * @return the response
     */
    public IBytes getResponse() {
        return response;
    }

    @Override
    public String toString() {
        return "MessagingResponse[" + "dataType=" + dataType + ", " + "response=" + response + ']';
    }
}
