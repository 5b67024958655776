package com.dortaria.diffusion.topics.removal.dsl;

import com.dortaria.diffusion.client.types.ErrorReport;
import com.dortaria.diffusion.dsl.ParserErrors;
import com.dortaria.diffusion.dsl.ParserException;

import java.util.List;

/**
 * Thrown when a topic removal policy cannot be parsed.
 */
public final class TopicRemovalPolicyParseException extends Exception {

    private static final long serialVersionUID = 1L;

    private final List<ErrorReport> theErrorReports;

    /**
     * @param errorReports the errors found
     */
    public TopicRemovalPolicyParseException(List<ErrorReport> errorReports) {
        super("Unable to parse topic removal policy: " + errorReports);
        theErrorReports = List.copyOf(errorReports);
    }

    /**
     * Add the errors to a list of parser errors and express them as a {@link ParserException}.
     *
     * @param errors the errors to add to
     * @return the exception
     */
    public ParserException toParserException(ParserErrors errors) {
        for (ErrorReport report : theErrorReports) {
            errors.add(report.getMessage() + " at line " + report.getLine() + " column " + report.getColumn());
        }
        return new ParserException("Unable to parse topic removal policy", errors);
    }
}
