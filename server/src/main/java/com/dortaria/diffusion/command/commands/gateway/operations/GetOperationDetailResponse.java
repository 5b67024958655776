package com.dortaria.diffusion.command.commands.gateway.operations;

import com.dortaria.diffusion.command.commands.gateway.GatewayResponse;

import net.jcip.annotations.Immutable;

/**
 * The details of an operation of a gateway client.
 */
@Immutable
public final class GetOperationDetailResponse extends GatewayResponse {

    private final String description;
    private final String inputSchema;
    private final String outputSchema;

    /**
     * Constructor.
     *
     * @param description the description
     * @param inputSchema the input schema
     * @param outputSchema the output schema
     */
    public GetOperationDetailResponse(String description, String inputSchema, String outputSchema) {
        this.description = description;
        this.inputSchema = inputSchema;
        this.outputSchema = outputSchema;
    }

    /**
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    /**
     * @return the input schema
     */
    public String getInputSchema() {
        return inputSchema;
    }

    /**
     * @return the output schema
     */
    public String getOutputSchema() {
        return outputSchema;
    }

    @Override
    public String toString() {
        return "GetOperationDetailResponse[" + "description=" + description + ", " + "inputSchema=" + inputSchema + ", " + "outputSchema=" + outputSchema + ']';
    }
}
