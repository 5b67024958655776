package com.dortaria.diffusion.clients.properties;

import com.dortaria.diffusion.client.types.ErrorReport;
import com.dortaria.diffusion.exceptions.CheckedDiffusionException;
import com.dortaria.diffusion.types.ErrorReportList;

import java.util.List;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Thrown when a session properties query cannot be parsed. Carries the errors
 * found by the parser.
 */
@SuppressFBWarnings("SE_BAD_FIELD")
public final class ParseQueryException extends CheckedDiffusionException {

    private static final long serialVersionUID = 1L;

    private final List<ErrorReport> errors;

    /**
     * Constructor.
     *
     * @param errors the parse errors, at least one
     */
    public ParseQueryException(List<ErrorReport> errors) {
        super(errors.isEmpty() ? "Invalid query" : "Invalid query: " + errors.get(0));
        this.errors = List.copyOf(errors);
    }

    /**
     * @return the parse errors
     */
    public List<ErrorReport> getErrors() {
        return errors;
    }

    /**
     * @return the parse errors as an error report list
     */
    public ErrorReportList getErrorList() {
        return new ErrorReportList(errors);
    }
}
