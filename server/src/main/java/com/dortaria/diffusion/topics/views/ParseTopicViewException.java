package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.client.types.ErrorReport;

import java.util.List;

/**
 * Thrown when a topic view specification, or a part of one, cannot be parsed.
 */
public final class ParseTopicViewException extends Exception {

    private static final long serialVersionUID = 1L;

    private final List<ErrorReport> theErrors;

    /**
     * @param errors the errors found
     */
    public ParseTopicViewException(List<ErrorReport> errors) {
        super("Invalid topic view specification: " + errors);
        theErrors = List.copyOf(errors);
    }

    /**
     * @return the errors found
     */
    public List<ErrorReport> getErrors() {
        return theErrors;
    }
}
