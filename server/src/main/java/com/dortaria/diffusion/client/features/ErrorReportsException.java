package com.dortaria.diffusion.client.features;

import com.dortaria.diffusion.client.types.ErrorReport;

import java.util.List;

/**
 * Thrown when a request has errors, each described by an {@link ErrorReport}.
 */
public final class ErrorReportsException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final List<ErrorReport> theReports;

    /**
     * Constructor.
     * @param message the detail message
     * @param reports the errors
     */
    public ErrorReportsException(String message, List<? extends ErrorReport> reports) {
        super(message + ": " + reports);
        theReports = List.copyOf(reports);
    }

    /**
     * @return the errors
     */
    public List<ErrorReport> getReports() {
        return theReports;
    }
}
