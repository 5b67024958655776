package com.dortaria.diffusion.dsl;

import com.dortaria.diffusion.client.types.ErrorReport;
import com.dortaria.diffusion.exceptions.CheckedDiffusionException;
import com.dortaria.diffusion.types.ErrorReportImpl;
import com.dortaria.diffusion.types.ErrorReportList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Thrown when a DSL expression fails to parse. Carries the parser's error reports.
 */
public final class ParserException extends CheckedDiffusionException {

    private static final long serialVersionUID = 1L;

    /** Error reports are serialisable values. */
    private final ArrayList<ErrorReport> theErrors;

    /**
     * Constructor.
     *
     * @param message the detail message
     * @param errors the errors found by the parser
     */
    public ParserException(String message, ParserErrors errors) {
        super(message + ": " + errors);
        theErrors = new ArrayList<>(errors.getErrors());
    }

    /**
     * Constructor for a single error with no position.
     *
     * @param message the error message
     */
    public ParserException(String message) {
        super(message);
        theErrors = new ArrayList<>(List.of(new ErrorReportImpl(message)));
    }

    /**
     * @return the error reports
     */
    public List<ErrorReport> getErrors() {
        return Collections.unmodifiableList(theErrors);
    }

    /**
     * @return the error reports as an {@link ErrorReportList}
     */
    public ErrorReportList getErrorList() {
        return new ErrorReportList(theErrors);
    }
}
