package com.dortaria.diffusion.rest.gateway;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.databind.JsonNode;

import net.jcip.annotations.Immutable;

/**
 * An operation of a gateway client or service, as the REST API shows it.
 */
@Immutable
@JsonPropertyOrder({ "name", "summary", "description", "inputSchema", "outputSchema" })
public final class OperationsRestResponse {

    private final String theName;
    private final String theSummary;
    private final String theDescription;
    private final JsonNode theInputSchema;
    private final JsonNode theOutputSchema;

    /**
     * Constructor.
     *
     * @param name the name
     * @param summary a summary
     * @param description a description
     * @param inputSchema the JSON schema of the input
     * @param outputSchema the JSON schema of the output
     */
    public OperationsRestResponse(
        String name,
        String summary,
        String description,
        JsonNode inputSchema,
        JsonNode outputSchema) {
        theName = name;
        theSummary = summary;
        theDescription = description;
        theInputSchema = inputSchema;
        theOutputSchema = outputSchema;
    }

    /** @return the name */
    public String getName() {
        return theName;
    }

    /** @return the summary */
    public String getSummary() {
        return theSummary;
    }

    /** @return the description */
    public String getDescription() {
        return theDescription;
    }

    /** @return the JSON schema of the input */
    public JsonNode getInputSchema() {
        return theInputSchema;
    }

    /** @return the JSON schema of the output */
    public JsonNode getOutputSchema() {
        return theOutputSchema;
    }
}
